package jp.nornero.android.alice.common;

/**
 * Failure of a player operation.
 */
public class PlayerException extends Exception {
}
