// Stand-in for Minecraft's Mth (not served here): a type the mod only names.
package net.minecraft.util;

public class Mth {
}
