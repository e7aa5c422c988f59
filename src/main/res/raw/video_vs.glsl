#version 300 es
// Full-screen video quad: uTransform turns it for landscape, uUvTransform maps its uv onto the
// SurfaceTexture or the backup image.
uniform mat4 uTransform;
uniform mat4 uUvTransform;

in vec3 inPosition;
in vec2 inUV;

out vec2 vUV;

void main() {
    vUV = (uUvTransform * vec4(inUV, 0.0, 1.0)).xy;
    gl_Position = uTransform * vec4(inPosition, 1.0);
}
