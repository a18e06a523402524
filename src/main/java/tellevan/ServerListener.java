package tellevan;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import unnamed.GameCanvas;

public final class ServerListener implements Runnable, ConnectionListener {
	/** the event listener for accepted connections */
	public GameCanvas listener;

    /** the UUID of the server service */
	private UUID uuid;

    /** the attribute values of the server service */
    private String[] serviceAttributes = new String[3];

	/** a flag indicating the notification thread is stopped */
	private boolean stopped = true;

    /** the max number of connected client devices, -1 for no limit */
	public int maxClients = 1;

	/** the connected clients */
	private Vector clients;

	/** local device */
	private LocalDevice localDevice;

	/** the notifier of this server */
	private StreamConnectionNotifier notifier;
    
    protected ServerListener(UUID uuid) {
		this.uuid = uuid;
	}
    
    /**
	 * Sets the service attributes of the server service before starting the service.
	 * @param attr1ValueStr the value of service attribute 1
	 * @param attr2ValueStr the value of service attribute 2
	 * @param attr3ValueStr the value of service attribute 3
	 */
	public final void setServiceAttributes(String attr1ValueStr, String attr2ValueStr, String attr3ValueStr) {
		serviceAttributes[0] = attr1ValueStr;
		serviceAttributes[1] = attr2ValueStr;
		serviceAttributes[2] = attr3ValueStr;
	}
    
    /**
	 * Starts the server. The method doesn't block awaiting for connections; they are accepted
	 * on a background thread.
	 * 
	 * @throws IOException thrown when error occurs during initializing
	 * @throws IllegalStateException thrown when the server is already started
	 */
	public final void start() throws IOException, IllegalStateException {
        // check state
		if (!stopped) {
			throw new IllegalStateException("Please stop before re-starting.");
		}
        stopped = false;
        
        // create client list
        clients = new Vector();

		// create a stream connection notifier
		String connectionString = "btspp://localhost:" + uuid.toString();
		localDevice = LocalDevice.getLocalDevice();
		localDevice.setDiscoverable(DiscoveryAgent.GIAC);
		notifier = (StreamConnectionNotifier)Connector.open(connectionString);

        // get service record
        localDevice.getRecord(notifier);
        
        // start a notifying thread
        new Thread(this).start();
    }
    
    /**
	 * Get a list of clients which are now connected to this listener.
	 * @return a list of connected clients
	 */
	public final Vector getClients() {
		Vector ret = new Vector();
		synchronized (clients) {
			for (int i = 0; i < clients.size(); i++) {
				ret.addElement(clients.elementAt(i));
			}
		}
		return ret;
	}
    
    /**
	 * Sends a data packet to all connected client devices.
	 * 
	 * @param data bytes
	 * @throws IOException thrown when error occured during sending
	 */
	public final void broadcast(byte[] data) throws IOException {
		if (clients == null) {
			return;
		}
        
		synchronized (clients) {
			for (int i = 0; i < clients.size(); i++) {
				PeerConnection c = (PeerConnection)clients.elementAt(i);
				c.send(data);
			}
		}
	}
    
    /**
	 * Stops the server thread so that it can no longer accept incoming connections.
	 * The client connections are also all closed.
	 * @throws IOException
	 */
	public final void stop() throws IOException {
        // unset flag
		stopped = true;
        
		// close connections
		if (notifier != null) {
			notifier.close();
		}
        
		synchronized (clients) {
			// iterate backwards since closing a peer removes it from the list
			for (int i = clients.size() - 1; i >= 0; i--) {
				PeerConnection peer = (PeerConnection)clients.elementAt(i);
				peer.close();
			}
		}
        
		// set null
		localDevice = null;
		notifier = null;
	}

	public final void onConnectionClosed(PeerConnection peer, boolean remote) {
		synchronized (clients) {
			clients.removeElement(peer);
			clients.notifyAll();
		}
	}

	public final void run() {
		while (!stopped) {
			try {
				// check if we can accept a new connection
				if (maxClients != -1 && clients.size() >= maxClients) {
					// wait for notification
					synchronized (clients) {
						try {
							clients.wait();
						} catch (InterruptedException e) {
						}
					}
                    
					continue;
				}
                
				// accept new connection, blocking
				RemoteDevice remDevice = null;
				StreamConnection conn = null;
				conn = notifier.acceptAndOpen();
				remDevice = RemoteDevice.getRemoteDevice(conn);

				// assign new connection
				PeerConnection connection = new PeerConnection(remDevice, conn);
				connection.listener = listener;
				connection.connectionListener = this;
				connection.open();
                
				// add to client list
				synchronized (clients) {
					clients.addElement(connection);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
