package hit.db2net;

import hit.db2compression.Compressor;
import hit.db2compression.LzCompressor;
import hit.db2io.CompressedInputStream;
import hit.db2io.CompressedOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

public class SocketExtras {

   private Socket socket = null;
   private InputStream inputStream = null;
   private OutputStream outputStream = null;
   
   /** Initialize the socket stream(s) based on the user-specified options */
   public SocketExtras(Socket sckt, String options) throws IOException {
    
      boolean http       = false;
      boolean httpServer = false;
      Compressor compressor = null;
      String token = null;

      if (options != null) {
         StringTokenizer st = new StringTokenizer(options, " ,\t\n\r");
         while (st.hasMoreTokens()) {
            token = st.nextToken();
            if ("compress".equalsIgnoreCase(token)) {
               compressor = new LzCompressor();
            } else if ("http".equalsIgnoreCase(token)) {
               http = true;
            } else if ("httpserver".equalsIgnoreCase(token)) {
               httpServer = true;
            } else {
               Object instance = null;
               try {
                  instance = Class.forName(token).newInstance();
               } catch (Exception e) {
                  /* Also intercepts "ClassNotFoundException"s */
                  System.err.println
                  ("SocketExtras - couldn't understand the '" + token +
                   "' option.");
               }
               if ((instance != null) && (instance instanceof Compressor))
                  compressor = (Compressor) instance;
            }
         }
      } // end of options's interpreter

      // Initialize the socket's I/O
      setStreams(sckt,compressor);
   } // -- SocketExtras


   /** Closes streams and connection socket, if possible */
   public synchronized void close() throws IOException {

      IOException lastException = null;

      try {
         inputStream.close();
      } catch (IOException e) { lastException = e; }
      try {
         outputStream.close();
      } catch (IOException e) { lastException = e; }
      try {
         socket.close();
      } catch (IOException e) { lastException = e; }

      if (lastException != null)
         throw lastException;
   } // -- close


   /** Obtains handle to the connection's input stream */
   public InputStream getInputStream() {
      return inputStream;
   } // -- getInputStream


   /** Obtains handle to the connection's output stream */
   public OutputStream getOutputStream() {
      return outputStream;
   } // -- getOutputStream


   /** Obtains handle to the connection's socket */
   public Socket getSocket() {
      return socket;
   } //-- getSocket


   /** Sets streams for the socket, wrapping them for compression when a
       compressor is given */
   private void setStreams(Socket sckt, Compressor compressor) throws IOException {

      socket = sckt;

      // Initialize the "original" streams retrieved by the socket
      inputStream = socket.getInputStream();
      outputStream = socket.getOutputStream();

      if (compressor != null) {
         inputStream = new CompressedInputStream(inputStream,compressor);
         outputStream = new CompressedOutputStream(outputStream,compressor);
      }

   } // -- setStreams


   /** Constructs a <CODE>String</CODE> with key attributes in it. */
   public String toString() {

      return "SocketExtras[" + inputStream + "," + outputStream + "]";

   } // -- toString

}
