#version 330 core

// 0 and 1 are the mesh, 2 and 3 the block instance (see BlockRenderer)
layout(location = 0) in vec3 vertex;
layout(location = 1) in vec2 uv;
layout(location = 2) in vec3 blockPosition;
layout(location = 3) in vec3 tint;

out vec2 passUv;
out vec3 passTint;

uniform mat4 projectionMatrix;
uniform mat4 viewMatrix;
uniform float camX, camY, radius, angleHalfHexagon;

const float x60 = 0.5, y60 = 0.8660254;

// Places the vertex as MathUtil.fromBlockCoords does, on the ring of the given radius.
void main() {
	float xMult = radius * angleHalfHexagon / y60;
	float mult = pow(0.99, (camY - blockPosition.y - vertex.y) * xMult);
	float x = (((1.0 + x60) * blockPosition.x + vertex.x) * xMult - camX) * mult + camX;
	float r = radius * mult;
	float a = (blockPosition.x + 2.0 * blockPosition.z + vertex.z / y60) * angleHalfHexagon;
	gl_Position = projectionMatrix * viewMatrix * vec4(x, r * sin(a), r * cos(a), 1.0);
	passUv = uv;
	passTint = tint;
}
