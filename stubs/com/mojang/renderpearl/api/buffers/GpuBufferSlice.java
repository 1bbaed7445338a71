// Stand-in for Mojang's GpuBufferSlice (not served here): a type the mod only names.
package com.mojang.renderpearl.api.buffers;

public class GpuBufferSlice {
}
