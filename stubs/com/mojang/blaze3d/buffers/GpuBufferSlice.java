// Stand-in for Mojang's GpuBufferSlice (not served here): a type the mod only names.
package com.mojang.blaze3d.buffers;

public class GpuBufferSlice {
}
