// Stand-in for DataFixerUpper's DynamicOps: names the data format T that a Codec writes and reads.
// The stand-in has one format, NbtOps, so it needs no members.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
