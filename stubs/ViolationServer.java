// 替身（stand-in）：真实的违章查询与自动推送绑定服务无法获得，这是本机上的一个小服务，只用 JDK。
// 启动：java stubs/ViolationServer.java [端口，默认 8090] [数据文件，默认 stubs/cars.txt]
// POST /violation 与 /bind 的表单参数 cartype、hphm、vin 须与数据文件中登记的车辆相符，否则回答 wrongparam。
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public class ViolationServer implements HttpHandler {
	// 登记的车辆（类型代码|车牌|车架号后四位）与其违章记录的 JSON
	private final Map<String, List<String>> cars = new HashMap<String, List<String>>();
	// 已绑定自动推送的车辆；服务线程写入，测试线程读取
	public final Set<String> bound = Collections.synchronizedSet(new HashSet<String>());
	private final HttpServer server;

	public ViolationServer(int port, String dataFile) throws IOException {
		// 数据文件每行以制表符分隔：类型代码 车牌 车架号后四位 [时间 地点 行为 处理结果 是否已交款]
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			if (f.length < 3) {
				continue;
			}
			String key = f[0] + "|" + f[1] + "|" + f[2];
			if (!cars.containsKey(key)) {
				cars.put(key, new ArrayList<String>());
			}
			if (f.length == 8) {
				cars.get(key).add(String.format("{\"violationData\":\"%s\",\"violationLocation\":\"%s\","
						+ "\"violationAction\":\"%s\",\"treated\":\"%s\",\"paid\":\"%s\"}", f[3], f[4], f[5], f[6], f[7]));
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
		for (String pair : (scanner.hasNext() ? scanner.next() : "").split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		String key = params.get("cartype") + "|" + params.get("hphm") + "|" + params.get("vin");
		List<String> violations = cars.get(key);
		String status = violations == null ? "wrongparam" : "ok";
		String reply;
		if ("/bind".equals(exchange.getRequestURI().getPath())) {
			if (violations != null) {
				bound.add(key);
			}
			reply = "{\"status\":\"" + status + "\"}";
		} else {
			reply = "{\"data\":{\"status\":\"" + status + "\",\"data\":["
					+ (violations == null ? "" : String.join(",", violations)) + "]}}";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		new ViolationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
				args.length > 1 ? args[1] : "stubs/cars.txt");
	}
}
