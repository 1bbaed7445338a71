// Stand-in for Mojang's SDLEventHandler (not served here): a type the mod only names.
package com.mojang.blaze3d.platform;

public class SDLEventHandler {
}
