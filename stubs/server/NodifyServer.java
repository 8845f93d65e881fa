// Stand-in for the game's push server, which can't be had: it answers
// NormalNodifyService's login with one notification taken from its own input.
// Run: java stubs/server/NodifyServer.java PORT
// It listens on localhost:PORT. For each client it reads the login (sendMsg:
// 2-byte length, 0x01, 2-byte length, two 32-byte accounts, the name in GB2312),
// prints "login NAME", reads the next line "content:when" of standard input
// and sends it as getNodify reads it (1 + 4 unused bytes, the text's length
// plus one, low byte first, then the text in GB2312 zero-padded to 256 bytes),
// then closes that connection. Once its input has ended it closes each new
// client with nothing sent.
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class NodifyServer {
	static final Charset GB2312 = Charset.forName("GB2312");

	public static void main(String[] args) throws Exception {
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
		boolean inputEnded = false;
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			out.println("listening " + server.getLocalPort());
			while (true) {
				try (Socket client = server.accept()) {
					if (inputEnded) {
						continue;
					}
					byte[] login = new byte[2 + 1 + 2 + 32 + 32 + 32];
					new DataInputStream(client.getInputStream()).readFully(login);
					int end = login.length;
					while (end > 69 && login[end - 1] == 0) {
						end--;
					}
					out.println("login " + new String(login, 69, end - 69, GB2312));
					String line = input.readLine();
					if (line == null) {
						inputEnded = true;
						continue;
					}
					byte[] text = line.getBytes(GB2312);
					ByteBuffer answer = ByteBuffer.allocate(1 + 4 + 4 + 256).order(ByteOrder.LITTLE_ENDIAN);
					answer.putInt(5, text.length + 1).position(9);
					answer.put(text, 0, Math.min(text.length, 256));
					client.getOutputStream().write(answer.array());
				} catch (IOException e) {
					out.println("client error " + e);
				}
			}
		}
	}
}
