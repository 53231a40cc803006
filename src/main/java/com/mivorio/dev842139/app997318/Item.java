package com.mivorio.dev842139.app997318;

/** An entry of an {@link ItemStore}. */
public interface Item {
}
