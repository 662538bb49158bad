package uts.sdk.modules.uniChangeIcon;

public final class R {
    private R() {}
}
