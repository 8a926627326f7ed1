package cn.solvelor.oraltrainer.sdk;

public final class R {
    private R() {}
}
