/*
 * Declares an activity that inherits all of GameActivity's behaviour, adding nothing.
 */
package com.jalnerex.ut99;

public class VrActivity extends GameActivity {
}
