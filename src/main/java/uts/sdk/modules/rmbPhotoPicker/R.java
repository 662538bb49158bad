package uts.sdk.modules.rmbPhotoPicker;

public final class R {
    private R() {}
}
