#version 330 core

in vec2 passUv;
in vec3 passTint;

out vec4 color;

uniform sampler2D hexagonTexture;
// 1.5 for the hovered block
uniform float glow = 1.0;

void main() {
	color = texture(hexagonTexture, passUv) * vec4(passTint * glow, 1.0);
}
