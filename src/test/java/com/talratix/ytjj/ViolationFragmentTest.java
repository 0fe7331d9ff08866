/*
 * Robolectric tests that drive MainActivity's ViolationFragment through its views and check its
 * toasts, lists and saved cars. Replies come from a local ViolationServer on port 8090 that reads
 * stubs/cars.txt, or from a bare HttpServer. query() waits by idling the main looper, because
 * HttpService2 posts results there, and @After stops the server field even when a test fails.
 */
package com.talratix.ytjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talratix.ytjj.dataManager.CarDataManager;
import com.talratix.ytjj.entity.Car;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ViolationServer;

@RunWith(RobolectricTestRunner.class)
public class ViolationFragmentTest {
	private ViolationServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * setup() takes the activity through create, start and resume, so the fragment is attached and
	 * its views exist when this returns.
	 */
	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private ViolationFragment fragment(MainActivity activity) {
		return (ViolationFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	// 填表、点击查询，等查询的回答交到 UI 线程
	private void query(MainActivity activity, String vin, String number) throws Exception {
		((EditText) activity.findViewById(R.id.violation_vin)).setText(vin);
		((EditText) activity.findViewById(R.id.violation_car_number)).setText(number);
		activity.findViewById(R.id.violation_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Polls for up to 250 × 20 ms = 5 s. Each idle runs the reply Runnables posted to the main
		// looper, and the fragment is expected to close the dialog once it has handled the reply.
		for (int i = 0; i < 250 && dialog.isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(dialog.isShowing());
	}

	@Test
	public void startShowsQueryScreenAndKeepsCheckBoxesConsistent() {
		MainActivity activity = start();
		Spinner type = activity.findViewById(R.id.violation_car_type);
		assertEquals(1, type.getSelectedItemPosition());
		assertEquals("小型汽车", type.getSelectedItem());
		assertEquals("鲁F", ((EditText) activity.findViewById(R.id.violation_car_number)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.frame_no_result).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.frame).getVisibility());
		CheckBox remember = activity.findViewById(R.id.cb_remember);
		CheckBox autoprompt = activity.findViewById(R.id.cb_autoprompt);
		assertTrue(remember.isChecked() && autoprompt.isChecked());
		// The two boxes stay linked: clearing remember clears autoprompt, and checking autoprompt
		// checks remember again.
		remember.setChecked(false);
		assertFalse(autoprompt.isChecked());
		autoprompt.setChecked(true);
		assertTrue(remember.isChecked());
	}

	@Test
	public void queryShowsViolationsAndBindsCar() throws Exception {
		server = new ViolationServer(8090, "stubs/cars.txt");
		MainActivity activity = start();
		query(activity, "1234", "鲁F12345");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.frame).getVisibility());
		ListView list = activity.findViewById(R.id.violation_list);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("行  为：闯红灯", ((TextView) row.findViewById(R.id.violation_item_action)).getText().toString());
		// Binding is a separate request to /bind that may finish after the query reply. The
		// server's bound set is therefore polled for up to 5 s.
		for (int i = 0; i < 250 && server.bound.isEmpty(); i++) {
			Thread.sleep(20);
		}
		// The key is type code|plate|vin. The test expects spinner position 1 to be sent as
		// cartype 02.
		assertTrue(server.bound.contains("02|鲁F12345|1234"));
	}

	@Test
	public void queryBranches() throws Exception {
		MainActivity activity = start();
		((EditText) activity.findViewById(R.id.violation_vin)).setText("12");
		activity.findViewById(R.id.violation_button).performClick();
		assertTrue(ShadowToast.showedToast("请输入车架号后四位！"));
		((EditText) activity.findViewById(R.id.violation_vin)).setText("1234");
		((EditText) activity.findViewById(R.id.violation_car_number)).setText("鲁F");
		activity.findViewById(R.id.violation_button).performClick();
		assertTrue(ShadowToast.showedToast("请输入正确的车牌号！"));
		// Both inputs were rejected before any request, so no progress dialog was created.
		assertNull(ShadowDialog.getLatestDialog());

		server = new ViolationServer(8090, "stubs/cars.txt");
		query(activity, "1234", "鲁F12345");
		// Relies on the data file registering this car with no violations. The reply is status ok
		// with an empty list, which gives the empty toast but keeps the result frame.
		query(activity, "5678", "鲁F88888");
		assertTrue(ShadowToast.showedToast("获取查询结果为空！"));
		assertEquals(0, ((ListView) activity.findViewById(R.id.violation_list)).getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.frame).getVisibility());
		// An unregistered vin gets wrongparam. That gives the failure toast and switches back to
		// the no-result frame.
		query(activity, "0000", "鲁F88888");
		assertTrue(ShadowToast.showedToast("获取查询结果失败！"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.frame_no_result).getVisibility());
		// With nothing listening, the connection fails and onHttpServiceError shows its network
		// toast.
		server.stop();
		query(activity, "1234", "鲁F12345");
		assertTrue(ShadowToast.showedToast("网络连接失败，请稍后再试！"));

		// 回答里没有 data 列表
		HttpServer noData = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
		noData.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] reply = "{\"data\":{\"status\":\"ok\"}}".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			}
		});
		noData.start();
		// A status of ok with no list is expected to leave the list with zero rows.
		query(activity, "1234", "鲁F12345");
		noData.stop(0);
		assertEquals(0, ((ListView) activity.findViewById(R.id.violation_list)).getCount());
	}

	@Test
	public void rememberedCarIsUpdatedAndLoadedAgain() throws Exception {
		server = new ViolationServer(8090, "stubs/cars.txt");
		// Each start() builds a new activity over the same database. The first query saves the
		// car. The second uses a lower-case f and a new vin, and must update that row because
		// NOCASE makes both plates one key.
		query(start(), "1234", "鲁F12345");
		query(start(), "9999", "鲁f12345");
		ViolationFragment fragment = fragment(start());
		assertEquals(1, fragment.cars.size());
		assertEquals("9999", fragment.cars.get(0).getVin());
	}

	@Test
	public void dropDownFiltersPicksAndDeletes() {
		// The cars are written straight to the database before start(), so the fragment loads them
		// when it is created.
		CarDataManager db = new CarDataManager(RuntimeEnvironment.getApplication());
		db.insert(new Car(3, "1234", "鲁F12345", 0));
		db.insert(new Car(1, "5678", "鲁A88888", 0));
		MainActivity activity = start();
		ViolationFragment fragment = fragment(activity);
		EditText number = activity.findViewById(R.id.violation_car_number);
		// Typing filters the remembered plates: 鲁F1 keeps one car and 鲁 keeps both. The popup is
		// the number field's PopupWindow.
		number.setText("鲁F1");
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals(1, fragment.showCars.size());
		number.setText("鲁");
		assertEquals(2, fragment.showCars.size());

		ListView list = (ListView) popup.getContentView();
		// Picking a row fills the plate, vin and type from the car and closes the popup. Row 0 is
		// expected to be 鲁F12345.
		list.getAdapter().getView(0, null, list).performClick();
		assertEquals("鲁F12345", number.getText().toString());
		assertEquals("1234", ((EditText) activity.findViewById(R.id.violation_vin)).getText().toString());
		assertEquals(3, ((Spinner) activity.findViewById(R.id.violation_car_type)).getSelectedItemPosition());
		assertFalse(popup.isShowing());

		// The row's delete button removes the car from the database and from the fragment's list.
		// It also resets the fields to their defaults: 鲁F and position 1.
		list.getAdapter().getView(0, null, list).findViewById(R.id.dropdown_del).performClick();
		assertFalse(db.exist("鲁F12345"));
		assertEquals(1, fragment.cars.size());
		assertEquals("鲁F", number.getText().toString());
		assertEquals(1, ((Spinner) activity.findViewById(R.id.violation_car_type)).getSelectedItemPosition());
	}
}
