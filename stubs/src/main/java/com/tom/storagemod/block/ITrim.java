// Stand-in for the storage mod's mark of a trim block, which carries a network on all six faces.
package com.tom.storagemod.block;

public interface ITrim {
}
