package tellevan;

public interface ConnectionListener {

	/**
	 * Fires when the connection is closed successfully. The connection may be closed by calling close
	 * method or by peer device itself. 
	 * @param peer the related peer connection
	 * @param remote the boolean indicating whether the connection is closed by remote device
	 */
	public void onConnectionClosed(PeerConnection peer, boolean remote);
}
