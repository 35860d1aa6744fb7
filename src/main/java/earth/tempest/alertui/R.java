package earth.tempest.alertui;

public final class R {

	private R() {
	}
}
