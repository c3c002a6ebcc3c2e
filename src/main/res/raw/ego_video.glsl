#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES uTexture;
varying vec2 texCoordinate;
void main() {
    gl_FragColor = texture2D(uTexture, texCoordinate);
}
