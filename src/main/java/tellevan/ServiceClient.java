package tellevan;

import java.io.IOException;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import unnamed.GameCanvas;

public final class ServiceClient implements ConnectionListener {
	
	/** the event listener for the connection */
	public GameCanvas listener;

    /** the service record related to the service */
	private ServiceRecord record;

	/** the current connection (of this client) */
    public PeerConnection connection;
    
    protected ServiceClient(ServiceRecord r) {
		this.record = r;
	}
    
    /**
	 * Connect to the server.
	 * @throws IOException
	 */
	public final void connect() throws IOException {
        // create stream connection
        StreamConnection c;
        String conUrl = record.getConnectionURL(0, false);
        c = (StreamConnection)Connector.open(conUrl, Connector.READ_WRITE, true);
        
        connection = new PeerConnection(RemoteDevice.getRemoteDevice(c), c);
        connection.listener = listener;
        connection.connectionListener = this;
        connection.open();
    }
    
    /**
	 * Returns whether the client is connected as a client to the certain service. A client has to call
	 * <code>connect</code> method explicitly to make a connection to the specific service before clients
	 * can send and receive data.
	 * @return <code>true</code> if the service connection is established, <code>false</code> otherwise
	 */
	public final boolean isConnected() {
		if (connection != null) {
			return true;
		} else {
			return false;
		}
	}
    
    /**
	 * Disconnect from server.
	 * @throws IOException
	 */
	public final void disconnect() throws IOException {
		connection.close();
		connection = null;
	}

	public final void onConnectionClosed(PeerConnection peer, boolean remote) {
		if (peer.equals(connection)) {
			connection = null;
		}
	}
}
