package tellevan;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

import unnamed.GameCanvas;

public final class PeerConnection implements Runnable {
	/** the unique ID of the peer device. we use the Bluetooth address as UID */
	private String address;
    
    /** closed flag */
	private boolean closed = true;
    
    /** the stream connection instance */
    private StreamConnection connection;
    
    /** data streams */
    private DataInputStream input;
    private DataOutputStream output;
    
    /** event listener for low level connection */
    protected GameCanvas listener;
    protected ConnectionListener connectionListener;

    /** messages received while no listener is set */
    private Vector received = new Vector();
    
    protected PeerConnection(RemoteDevice device, StreamConnection connection) throws IOException {
		this.address = device.getBluetoothAddress();
		device.getFriendlyName(true); // will block
		this.connection = connection;
	}

    protected final void open() throws IOException {
		// create input and output stream
		input = new DataInputStream(((InputConnection)connection).openInputStream());
		output = new DataOutputStream(((OutputConnection)connection).openOutputStream());
		
		// mark the flag
		closed = false;

		// start reading thread
		new Thread(this).start();
	}
    
    /**
	 * Sends the given byte array to peer device. This method is blocking and may not return
	 * immediately.
	 * 
	 * @param data bytes
	 * @throws IOException thrown when error occured during sending
	 */
	public final void send(byte[] data) throws IOException {
		output.writeInt(data.length);
		output.write(data);
		output.flush();
	}
    
    public final void close() throws IOException {
		// flag
		closed = true;

		// close streams
		input.close();
		output.close();
		connection.close();

		// unset streams
		input = null;
		output = null;
		connection = null;

		if (connectionListener != null) {
			connectionListener.onConnectionClosed(this, false);
		}
	}
    
    public final int hashCode() {
		return address.hashCode();
	}

	public final boolean equals(Object obj) {
		if ((obj instanceof PeerConnection) && ((PeerConnection)obj).address.equals(address)) {
			return true;
		} else {
			return false;
		}
	}
	
	private final byte[] readMessage() throws IOException {
		int length = input.readInt();
		if (length < 0) {
			throw new IOException("invalid message length: " + length);
		}
		// read in chunks so that memory grows only with the data actually received
		byte[] chunk = new byte[Math.min(length, 4096)];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			input.readFully(chunk, 0, n);
			buffer.write(chunk, 0, n);
			remaining -= n;
		}
		return buffer.toByteArray();
	}
	
	public final void run() {
		while (!closed) {
			try {
				byte[] message = readMessage();
				if (listener != null) {
					listener.onPacket(this, message);
				} else {
					synchronized (received) {
						received.addElement(message);
					}
				}
			} catch (EOFException e) {
				try {
					close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				if (connectionListener != null) {
					connectionListener.onConnectionClosed(this, true);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
