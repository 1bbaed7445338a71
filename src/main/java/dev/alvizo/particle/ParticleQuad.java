package dev.alvizo.particle;

import java.nio.FloatBuffer;

/**
 * GPU-ready quad vertex layout for particle sprite rendering.
 * Packs vertex data into a flat array for efficient VBO upload.
 *
 * Per-vertex layout (10 floats per vertex, 4 vertices per quad = 40 floats):
 *   [0]  x  - world position X
 *   [1]  y  - world position Y
 *   [2]  z  - world position Z
 *   [3]  u  - texture U coordinate
 *   [4]  v  - texture V coordinate
 *   [5]  r  - red color [0,1]
 *   [6]  g  - green color [0,1]
 *   [7]  b  - blue color [0,1]
 *   [8]  a  - alpha color [0,1]
 *   [9]  l  - packed lightmap (block light + sky light)
 *
 * Pre-allocated per pool and reused after the pool's reset().
 */
public final class ParticleQuad {

    public static final int VERTICES_PER_QUAD = 4;
    public static final int FLOATS_PER_VERTEX = 10;
    public static final int FLOATS_PER_QUAD = VERTICES_PER_QUAD * FLOATS_PER_VERTEX;

    /** 4 顶点 * 10 浮点 = 40 浮点/quad */
    private final float[] data = new float[FLOATS_PER_QUAD];

    /**
     * Set a single vertex of this quad.
     *
     * @param vertexIndex 0-3
     * @param x,y,z world coordinates
     * @param u,v texture coords [0,1] on the sprite sheet
     * @param r,g,b,a color components [0,1]
     * @param packedLight packed lightmap coordinates (blockLight | skyLight << 16)
     */
    public void setVertex(int vertexIndex, float x, float y, float z,
                          float u, float v,
                          float r, float g, float b, float a,
                          int packedLight) {
        int base = vertexIndex * FLOATS_PER_VERTEX;
        data[base]     = x;
        data[base + 1] = y;
        data[base + 2] = z;
        data[base + 3] = u;
        data[base + 4] = v;
        data[base + 5] = r;
        data[base + 6] = g;
        data[base + 7] = b;
        data[base + 8] = a;
        data[base + 9] = Float.intBitsToFloat(packedLight); // store int as float bits for VBO compat
    }

    /**
     * Initialize a square quad centered at (cx, cy, cz), lying in the XY plane.
     *
     * @param cx,cy,cz center position
     * @param halfSize  half the particle quad size (distance from center to edge)
     * @param u0,v0 UV of the top-left corner
     * @param u1,v1 UV of the bottom-right corner
     * @param r,g,b,a color
     * @param packedLight packed lightmap
     */
    public void setBillboard(float cx, float cy, float cz, float halfSize,
                             float u0, float v0, float u1, float v1,
                             float r, float g, float b, float a,
                             int packedLight) {
        float h = halfSize;
        // Vertex order: BL, BR, TR, TL
        setVertex(0, cx - h, cy - h, cz, u0, v1, r, g, b, a, packedLight); // BL
        setVertex(1, cx + h, cy - h, cz, u1, v1, r, g, b, a, packedLight); // BR
        setVertex(2, cx + h, cy + h, cz, u1, v0, r, g, b, a, packedLight); // TR
        setVertex(3, cx - h, cy + h, cz, u0, v0, r, g, b, a, packedLight); // TL
    }

    /**
     * Write this quad's data into the given FloatBuffer.
     * Caller must ensure buffer.remaining() >= FLOATS_PER_QUAD.
     */
    public void writeTo(FloatBuffer buffer) {
        buffer.put(data, 0, FLOATS_PER_QUAD);
    }

    /** Direct access to raw float data for bulk copies. */
    public float[] rawData() {
        return data;
    }
}
