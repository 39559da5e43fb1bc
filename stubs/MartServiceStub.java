// A stand-in for the martservice at www.jalbefen.org, which these machines cannot reach. The program
// reaches it as an HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the request URI
// is the whole URL; the reply is the file of the data folder that the query names.
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class MartServiceStub{

//start : java stubs/MartServiceStub.java PORT DATA_FOLDER
public static void main(String[] args) throws IOException{
	start(Integer.parseInt(args[0]), Paths.get(args[1]));
}

//serve the data folder on 127.0.0.1 at the port (0 for any free one) until the server is stopped
public static HttpServer start(int port,Path data) throws IOException{
	HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
	server.createContext("/", exchange -> {
		Map<String,String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for(String pair : raw == null ? new String[0] : raw.split("&")){
			String[] field = pair.split("=", 2);
			query.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
		}
		String type = query.getOrDefault("type", "");
		Path file = null;
		if ( type.equals("registry") ){
			file = data.resolve("registry.xml");
		}else if(type.equals("datasets")){
			file = data.resolve("datasets").resolve(query.get("mart") + ".tsv");
		}else if(type.equals("attributes") || type.equals("filters")){
			file = data.resolve(type).resolve(query.get("dataset") + ".tsv");
		}
		// a mart or dataset with no file lists nothing
		byte[] body = file != null && Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()){
			out.write(body);
		}
	});
	server.start();
	return server;
}
}
