/*
 * Talks to a remote endpoint over one TCP socket, which connect opens with a connect timeout and a
 * read timeout. Every send and receive first calls ensureConnected, so a missing or closed socket
 * is reopened on demand. Any I/O failure, and end of stream on read, closes the socket and
 * rethrows, so the next call reconnects. Hex strings and APDU objects are turned into bytes before
 * sending, and received bytes can be returned as hex.
 */
package com.valdato.zvt.helpers.communicator;

import com.valdato.zvt.apdu.Apdu;
import com.valdato.zvt.helpers.hexConverters.ByteConverter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TCPCommunicator implements Communicator {

  /**
   * Defaults for the three-argument constructor: 10 s to establish the connection and 60 s for
   * each blocking read.
   */
  private static final int DEFAULT_CONNECT_TIMEOUT_MS = 10000;
  private static final int DEFAULT_READ_TIMEOUT_MS = 60000;

  private final String _ip;
  private final int _port;
  private final boolean _isDebugMode;
  private final int _connectTimeoutMs;
  private final int _readTimeoutMs;

  private Socket _socket;
  private DataInputStream _is;
  private DataOutputStream _os;

  public TCPCommunicator(String ip, int port, boolean isDebugMode) {
    this(ip, port, isDebugMode, DEFAULT_CONNECT_TIMEOUT_MS, DEFAULT_READ_TIMEOUT_MS);
  }

  public TCPCommunicator(String ip, int port, boolean isDebugMode, int connectTimeoutMs, int readTimeoutMs) {
    this._ip = ip;
    this._port = port;
    this._isDebugMode = isDebugMode;
    this._connectTimeoutMs = connectTimeoutMs;
    this._readTimeoutMs = readTimeoutMs;
  }


  @Override
  public void connect() throws IOException {
    // Closing first drops any earlier socket and streams, so calling connect again replaces the
    // connection instead of leaving the old one open.
    close();

    if (_isDebugMode) System.out.println("TCPCommunicator::connect -> Connecting to " + _ip + ":" + _port);

    _socket = new Socket();
    _socket.connect(new InetSocketAddress(_ip, _port), _connectTimeoutMs);
    // A read that blocks longer than this throws SocketTimeoutException, which receiveBytes
    // handles like any other IOException.
    _socket.setSoTimeout(_readTimeoutMs);
    _socket.setKeepAlive(true);
    _is = new DataInputStream(new BufferedInputStream(_socket.getInputStream()));
    _os = new DataOutputStream(new BufferedOutputStream(_socket.getOutputStream()));

    if (_isDebugMode) System.out.println("TCPCommunicator::connect -> Connected successfully");
  }

  @Override
  public boolean isConnected() {
    // Socket.isConnected stays true after close, so isClosed must be checked as well.
    return _socket != null && _socket.isConnected() && !_socket.isClosed();
  }

  private void ensureConnected() throws IOException {
    if (!isConnected()) {
      if (_isDebugMode) System.out.println("TCPCommunicator::ensureConnected -> Socket is not connected, attempting reconnect...");
      connect();
    }
  }

  @Override
  public void close() {
    if (_socket != null) {
      try {
        _socket.close();
      } catch (IOException ignored) {}
      // With the socket nulled, isConnected returns false and the next send or receive reconnects.
      _socket = null;
      _is = null;
      _os = null;
    }
  }

  @Override
  public void send(Apdu apdu) throws IOException {
    send(apdu.toBytes());

    if (_isDebugMode) System.out.println("TCPCommunicator::send -> APDU as a hex string: " + apdu.toString());
  }

  @Override
  public void send(byte[] bytes) throws IOException {
    ensureConnected();
    try {
      _os.write(bytes);
      // The output is buffered, so without flush the bytes could stay in memory and never reach
      // the socket.
      _os.flush();
    } catch (IOException e) {
      System.err.println("TCPCommunicator::send -> Failed to send bytes: " + e.getMessage());
      close();
      throw e;
    }
  }

  @Override
  public void sendHex(String hex) throws IOException {
    send(ByteConverter.decodeHexStrings(hex));
  }

  @Override
  public byte[] receiveBytes() throws IOException {
    ensureConnected();
    try {
      // Returns what one read delivers, at most 1024 bytes; a longer message arrives over several
      // calls, and nothing here splits or joins messages.
      var inputData = new byte[1024];
      var bytesRead = _is.read(inputData);
      if (bytesRead == -1) {
        System.err.println("TCPCommunicator::receiveBytes -> Connection closed by terminal (EOF)");
        close();
        throw new IOException("Connection closed by payment terminal");
      }
      var result = new byte[bytesRead];
      System.arraycopy(inputData, 0, result, 0, bytesRead);
      return result;
    } catch (IOException e) {
      System.err.println("TCPCommunicator::receiveBytes -> Failed to read bytes: " + e.getMessage());
      close();
      throw e;
    }
  }

  @Override
  public String receiveHex() throws IOException {
    return String.join("", ByteConverter.bytesToHex(receiveBytes()));
  }

  public String getIp() {
    return _ip;
  }

  public int getPort() {
    return _port;
  }
}
