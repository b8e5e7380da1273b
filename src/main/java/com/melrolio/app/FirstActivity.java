package com.melrolio.app;

/**
 * 启动 Activity.
 */
public interface FirstActivity {
}
