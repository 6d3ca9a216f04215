/*
 * A final subclass of AppActivity that adds no members of its own.
 */
package org.cocos2dx.javascript;

public final class ConsentedGameActivity extends AppActivity {
}
