/*
 * Stand-in for the iFlytek speech SDK's SpeechError (the SDK itself can't be had here).
 * The stand-in player never fails; onEnd is given null.
 */
package com.iflytek.speech;

public class SpeechError {
}
