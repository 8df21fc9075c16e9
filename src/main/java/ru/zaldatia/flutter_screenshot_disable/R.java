package ru.zaldatia.flutter_screenshot_disable;

public final class R {

    private R() {
    }
}
