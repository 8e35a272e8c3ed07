package ok.hostId;

public final class R {

}
