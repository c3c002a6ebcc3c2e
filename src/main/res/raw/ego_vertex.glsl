uniform mat4 uMVPMatrix;
attribute vec4 vPosition;
attribute vec2 vTexCoordinate;
varying vec2 texCoordinate;
void main() {
    texCoordinate = vTexCoordinate;
    gl_Position = uMVPMatrix * vPosition;
}
