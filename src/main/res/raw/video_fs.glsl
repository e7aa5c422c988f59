#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
precision mediump float;

// The decoded video on unit 1, the backup image on unit 0; uCrossFade 1 shows the backup.
uniform samplerExternalOES uTexture;
uniform sampler2D uBackupTexture;
uniform float uCrossFade;

in vec2 vUV;

out vec4 fragColor;

void main() {
    fragColor = mix(texture(uTexture, vUV), texture(uBackupTexture, vUV), uCrossFade);
}
