/*
 * A single-method hook the host supplies; each Runnable passed to it is executed there.
 */
package kr.co.sysavan.ssgamelib;

/**
 * Implemented by the host: runs each result callback on the game's own thread (the GL thread of a
 * native game, Unity's main thread).
 */
public interface CommonGLQueueMessage {
    void run(Runnable r);
}
