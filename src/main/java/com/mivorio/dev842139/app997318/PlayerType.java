package com.mivorio.dev842139.app997318;

/** How AudioService plays a track; its ordinal is the PLAYER_TYPE extra (0: streamed by MediaPlayer). */
public enum PlayerType {
    STREAM
}
