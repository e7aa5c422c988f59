#version 300 es
// The logo quad spans -width..0 and -height..0 in pixels, so uPosition is its lower right corner.
uniform mat4 uViewProjection;
uniform vec2 uPosition;

in vec3 inPosition;
in vec2 inUV;

out vec2 vUV;

void main() {
    vUV = inUV;
    gl_Position = uViewProjection * vec4(inPosition.xy + uPosition, inPosition.z, 1.0);
}
