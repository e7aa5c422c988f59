#version 300 es
precision mediump float;

// The logo image on unit 2, faded by uAlpha.
uniform sampler2D uTexture;
uniform float uAlpha;

in vec2 vUV;

out vec4 fragColor;

void main() {
    vec4 color = texture(uTexture, vUV);
    fragColor = vec4(color.rgb, color.a * uAlpha);
}
