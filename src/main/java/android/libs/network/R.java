package android.libs.network;

public final class R {}
