/*
 * A single-method bridge into Unity that calls a named method with a string argument.
 */
package kr.co.sysavan.ssgamelib.unity;

/**
 * Implemented by Unity: calls method on the game object named listener with param.
 */
public interface SSUnityCBHandler {
    void CallFunc(String listener, String method, String param);
}
