// Stand-in for Mojang's GraphicsResourceAllocator (not served here): a type the mod only names.
package com.mojang.blaze3d.resource;

public class GraphicsResourceAllocator {
}
