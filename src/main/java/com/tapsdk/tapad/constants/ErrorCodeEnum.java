package com.tapsdk.tapad.constants;

/** Error codes the SDK reports itself, when no code comes from Core. */
public enum ErrorCodeEnum {
    INTERNAL_ERROR(-1);

    private final int code;

    ErrorCodeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
