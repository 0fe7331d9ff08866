/*
 * Queries traffic violations for a car from its type, the last four characters of its frame number
 * and its plate, and lists the results. Stored cars are loaded from CarDataManager into cars when
 * the view is created. showCars is the prefix-filtered subset behind the plate field's popup:
 * afterTextChanged narrows it, and the popup's delete and select actions change it along with the
 * form. When remembering is on, a submit also saves the car locally, and with auto prompt also on
 * it calls a bind service before the violation query.
 */
package com.talratix.ytjj;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talratix.ytjj.dataManager.CarDataManager;
import com.talratix.ytjj.entity.Car;
import com.talratix.ytjj.entity.ListData;
import com.talratix.ytjj.entity.Violation;
import com.talratix.ytjj.entity.ViolationList;
import com.talratix.ytjj.http.HttpService2;
import com.talratix.ytjj.http.HttpServiceHandler;
import com.talratix.ytjj.utils.JSONParseUtil;
import com.talratix.ytjj.widget.AutoPopupEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ViolationFragment extends Fragment implements TextWatcher {
	private View rootView;
	Context mContext;
	DataAdapter adapter;
	ListView listView;

	// 查询主界面
	EditText edt_vin;
	AutoPopupEditText edt_number;
	Spinner type;
	Button submit;

	/**
	 * DataAdapter receives this same list at construction; submitHandler later reassigns both this
	 * field and adapter.violations together, so the list view reads the new rows.
	 */
	List<Violation> violations = new ArrayList<Violation>();
	ProgressDialog dialog;
	
	CheckBox cb_rememberCar, cb_autoprompt;
	CarDataManager db ;
	/**
	 * cars holds every stored car; showCars is the subset whose plate starts with the typed text,
	 * and it is refilled from cars whenever the text gets shorter.
	 */
	List<Car> cars = null, showCars = null;
	boolean rememberCar = true,autoprompt=true;
	DropDownAdapter dropDownAdapter;
	/**
	 * Fallback popup width, replaced by the measured width on the first pre-draw pass.
	 */
	int	edt_number_width = 330;
	
	// 管理界面
	public static final int CAR_MANAGER = 401;
	
	boolean hasMeasured = false;
	// 用于表示是否查询中
	boolean isSearching = true;
	// 用于标示是否无结果
	FrameLayout noResultFrameLayout,resultFrameLayout;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 判断是否已经创建了
		if (rootView != null) {
			// 获得rootView的父容器，因为一个控件只能属于一个容器，需要给rootView的父容器减掉一个子元素
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = inflater.inflate(R.layout.violation, null);
		}
		mContext = getActivity();
		
		noResultFrameLayout = (FrameLayout) rootView.findViewById(R.id.frame_no_result);
		resultFrameLayout = (FrameLayout) rootView.findViewById(R.id.frame);
		
		// The placeholder stays visible until a query returns a status other than wrongparam.
		noResultFrameLayout.setVisibility(View.VISIBLE);
		resultFrameLayout.setVisibility(View.GONE);
		
		db = new CarDataManager(mContext);
		cb_rememberCar = (CheckBox) rootView.findViewById(R.id.cb_remember);
		cb_autoprompt = (CheckBox) rootView.findViewById(R.id.cb_autoprompt);
		
		// 选中变更事件
		cb_rememberCar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking remember also clears auto prompt, because binding happens only inside
				// the remember branch of submit4Result.
				rememberCar = isChecked;
				if(!isChecked){
					cb_autoprompt.setChecked(false);
				}
			}
		});
		
		cb_autoprompt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking auto prompt forces remember on; the remember listener only acts on
				// unchecking, so the two listeners do not bounce back and forth.
				autoprompt = isChecked;
				if(isChecked){
					cb_rememberCar.setChecked(true);
				}
			}
		});
				

		type = (Spinner) rootView.findViewById(R.id.violation_car_type);
		edt_vin = (EditText) rootView.findViewById(R.id.violation_vin);
		edt_number = (AutoPopupEditText) rootView
				.findViewById(R.id.violation_car_number);
		
		
		// 获得控件实际大小
		ViewTreeObserver vto = edt_number.getViewTreeObserver(); 
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// hasMeasured keeps only the first measured width; returning true lets the draw go
				// ahead.
				if (hasMeasured == false) {
					edt_number_width = edt_number.getMeasuredWidth();
					hasMeasured = true;
				}
				return true;
			}
		});
		
		// 加载
		List<ListData> ls = db.findAll();
		
		cars = new ArrayList<Car>();
		// findAll may return null; cars is then left empty rather than null, so the filter and the
		// drop-down can use it directly. Each record is cast to Car.
		if(ls != null){		
			for (ListData listData : ls) {
				cars.add((Car)listData);
			}
		} 
		// showCars starts as a copy of every stored car, so an empty plate field suggests all of
		// them.
		showCars = new ArrayList<Car>();
		showCars.addAll(cars);
		
		dropDownAdapter = new DropDownAdapter(mContext);
		
		edt_number.initPopupWindow(edt_number_width,dropDownAdapter,edt_number);
		edt_number.addTextChangedListener(this);
		submit = (Button) rootView.findViewById(R.id.violation_button);

		ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter
				.createFromResource(mContext, R.array.car_type,
						R.layout.spinner);
		typeAdapter.setDropDownViewResource(R.layout.spinner_item);
		type.setAdapter(typeAdapter);
		// Position 1 is the default type; the delete action restores the same selection.
		type.setSelection(1);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkContent()) {
					submit4Result();
				}
			}
		});

		listView = (ListView) rootView.findViewById(R.id.violation_list);
		// A transparent cache colour hint keeps rows from flashing a solid background while the
		// list scrolls.
		listView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		adapter = new DataAdapter(mContext, violations);
		listView.setAdapter(adapter);

		submit.setText("添　　加");

		return rootView;
	}

	/**
	 * 校验页面内容
	 * 
	 * @return
	 */
	private boolean checkContent() {
		// The frame number must be exactly four characters: 1234 passes, while 123 or 12345 fail.
		// The plate needs at least three characters. Each failure shows a toast and returns false,
		// so no request is sent.
		if (edt_vin.getText() == null || edt_vin.getText().toString().equals("")
				|| edt_vin.getText().length()!=4) {
			Toast.makeText(mContext, "请输入车架号后四位！", Toast.LENGTH_LONG).show();
			return false;
		}
		if (edt_number.getText() == null || edt_number.getText().toString().equals("")
				|| edt_number.getText().length()<3) {
			Toast.makeText(mContext, "请输入正确的车牌号！", Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	/**
	 * 提交数据获取结果并显示
	 * 
	 * @return
	 */
	private boolean submit4Result() {
		// One dialog is created on first use and reused; submitHandler dismisses it both on a
		// response and on an error.
		if (dialog == null) {
			dialog = new ProgressDialog(mContext);
		}
		if(isSearching){
			dialog.setMessage("正在查询，请稍候...");
			dialog.show();
		}
		
		// The server type code is the 1-based spinner position padded to two digits. For example,
		// position 1 gives 02 and position 11 gives 12.
		int cartype = type.getSelectedItemPosition() + 1;
		String temp = "";
		if (cartype < 10) {
			temp = "0";
		}
		String cartypestr = temp + cartype;
		String vin = edt_vin.getText().toString();
		String hphm = edt_number.getText().toString();

		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("cartype", cartypestr);
		paramMap.put("vin", vin);
		paramMap.put("hphm", hphm);
		
		// 是否记住车辆
		if(rememberCar){
			// Car stores the 0-based spinner position (cartype - 1), which the drop-down later
			// passes back to type.setSelection. Auto prompt is stored as 1 or 0.
			Car car = new Car(cartype-1, vin, hphm,(autoprompt?1:0));
			saveData(car);
			// 自动推送：绑定车辆
			if(autoprompt){
				// The bind call sends the same paramMap as the violation query, and its reply goes
				// to saveCarHandler.
				HttpService2.getInstance().callService(
						getString(R.string.bind_service), paramMap,
						saveCarHandler, 10);
			}
		}
		if(isSearching){
			HttpService2.getInstance().callService(
					getString(R.string.violation_service), paramMap,
					submitHandler, 10);
		}
		
		return true;

	}

	/**
	 * 保存车辆信息
	 * 
	 * @param car
	 */
	private void saveData(Car car) {
		// Uses a manager of its own and closes it, leaving the fragment's db field open. An
		// existing plate, looked up in upper case, is updated rather than inserted a second time.
		CarDataManager db = new CarDataManager(mContext);

		// 判断车牌是否存在？
		if (db.exist(car.getNumber().toUpperCase(Locale.CHINA))) {
			db.update(car);
		} else {
			db.insert(car);
		}
		db.closeDB();
	}

	private HttpServiceHandler submitHandler = new HttpServiceHandler() {
		@Override
		protected void init() {
			setContext(mContext);
		}

		@Override
		protected boolean handlerResponse(String jsonStr) {
			// The payload is read from the reply's data object and mapped onto ViolationList by
			// Gson. A status of wrongparam switches back to the placeholder.
			JsonParser jsonParser = new JsonParser();
			JsonObject jsonElement = jsonParser.parse(jsonStr)
					.getAsJsonObject().getAsJsonObject("data");

			Gson gson = new Gson();
			ViolationList list = gson.fromJson(jsonElement, ViolationList.class);
			if("wrongparam".equals(list.getStatus())){
				//nodata
				noResultFrameLayout.setVisibility(View.VISIBLE);
				resultFrameLayout.setVisibility(View.GONE);
				
				Toast.makeText(mContext, "获取查询结果失败！",
						Toast.LENGTH_LONG).show();
			}else{
				resultFrameLayout.setVisibility(View.VISIBLE);
				noResultFrameLayout.setVisibility(View.GONE);
				// data
				adapter.violations = violations = list.getData();
				adapter.notifyDataSetChanged();
				if(adapter.violations == null || adapter.violations.size()==0){
					Toast.makeText(mContext, "获取查询结果为空！",
							Toast.LENGTH_LONG).show();
				}
			}
			// Dismissed in both branches, so the dialog never outlives a reply.
			if (dialog != null) {
				dialog.dismiss();
			}
			return true;
		}

		@Override
		public void onHttpServiceError(Exception e) {
			// Runs the base error handling first, then dismisses the dialog so a failed request
			// does not leave it showing.
			super.onHttpServiceError(e);
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	};
	
	private HttpServiceHandler saveCarHandler = new HttpServiceHandler() {
		@Override
		protected void init() {
			setContext(mContext);
		}

		@Override
		protected boolean handlerResponse(String jsonStr) {
			// Starts empty so that a JSON parse failure counts as not wrongparam and shows no
			// toast.
			String status="";
			try {
				JSONObject jsonObject = new JSONObject(jsonStr);
				status = JSONParseUtil.getJsonValue(jsonObject, "status");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (status.equals("wrongparam")) {
				Toast.makeText(mContext, "绑定自动推送失败！",
						Toast.LENGTH_LONG).show();
			}
			return true;
		}

		@Override
		public void onHttpServiceError(Exception e) {
			super.onHttpServiceError(e);
		}
	};

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Length of the plate text after the previous change, compared in afterTextChanged to detect
	 * deletions.
	 */
	int count=0;
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Filtering only ever removes cars from showCars, so a shorter text refills it from cars
		// first. Example: typing AB keeps plates starting with AB; deleting back to A restores
		// every car and then keeps those starting with A. The match is case-sensitive.
		if(this.count > s.length()){
			showCars.clear();
			showCars.addAll(cars);
		}
		this.count = s.length();
		// Iterating over a copy lets non-matching cars be removed from showCars without a
		// ConcurrentModificationException.
		List<Car> _showCars = new ArrayList<Car>();
		_showCars.addAll(showCars);
		
		for (Car car : _showCars) {
			if(!car.getNumber().startsWith(s.toString())){
				showCars.remove(car);
			}
		}
		
		// Invalidating makes the popup redraw from showCars; when no car matches, the popup is
		// hidden instead.
		if(!showCars.isEmpty()){
			dropDownAdapter.notifyDataSetInvalidated();
			edt_number.showDropDown();
		}else{
			edt_number.dismissDropDown();
		}
	}

	@Override
	public void onDestroyView() {
		// Closes the manager opened in onCreateView, so each view creation is paired with one
		// close.
		db.closeDB();
		super.onDestroyView();
	}

	// 显示列表
	class DataAdapter extends BaseAdapter {
		Context context;
		LayoutInflater inflater;
		List<Violation> violations;

		/**
		 * Keeps the list reference it is given rather than a copy, which lets submitHandler swap
		 * in a new list directly.
		 */
		public DataAdapter(Context context, List<Violation> listData) {
			this.context = context;
			this.violations = listData;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return violations == null ? 0 : violations.size();
		}

		@Override
		public Object getItem(int position) {
			return violations.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows keep their TextViews in a ViewHolder tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.violation_list_item,
						null);
				holder = new ViewHolder();
				holder.date = (TextView) convertView
						.findViewById(R.id.violation_item_date);
				holder.location = (TextView) convertView
						.findViewById(R.id.violation_item_location);
				holder.action = (TextView) convertView
						.findViewById(R.id.violation_item_action);
				holder.treated = (TextView) convertView
						.findViewById(R.id.violation_item_treated);
				holder.paid = (TextView) convertView
						.findViewById(R.id.violation_item_paid);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.date.setText("时  间：" + violations.get(position).getViolationData());
			holder.location.setText("地  点：" + violations.get(position).getViolationLocation());
			holder.action.setText("行  为：" + violations.get(position).getViolationAction());
			holder.treated.setText("处理结果：" + violations.get(position).getTreated());
			holder.paid.setText("是否已交款：" + violations.get(position).getPaid());

			return convertView;
		}
	}

	class ViewHolder {
		TextView date, location, action, treated, paid;
	}
	
	// 下拉框的列表
		class DropDownAdapter extends BaseAdapter{
			Context context;
			LayoutInflater inflater;

			public DropDownAdapter(Context context) {
				this.context = context;
				inflater = LayoutInflater.from(context);
			}

			@Override
			public int getCount() {
				return showCars.size();
			}

			@Override
			public Object getItem(int position) {
				return showCars.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if(convertView == null){
					convertView = inflater.inflate(R.layout.popup_dropdown_list_item, null);
				}
				TextView tv = (TextView) convertView.findViewById(R.id.dropdown_tv);
				ImageView del = (ImageView)convertView.findViewById(R.id.dropdown_del);
				tv.setText(showCars.get(position).getNumber());
				
				// 删除事件
				del.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Deletes the row's plate from storage, removes that car from both lists
						// by reference, and resets the form to its defaults. Setting the plate
						// text fires afterTextChanged, which filters showCars again against the
						// reset text.
						CarDataManager db = new CarDataManager(context);
						db.delete(showCars.get(position).getNumber());
						db.closeDB();
						Car car = showCars.get(position);
						showCars.remove(position);
						cars.remove(car);
						edt_number.setText("鲁F");
						edt_vin.setText("");
						type.setSelection(1);
						notifyDataSetInvalidated();
					}
				});
				
				// 选中事件
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Fills the form from the stored car; getType is the 0-based spinner
						// position saved by submit4Result. Setting the plate text runs the filter
						// again before the popup is dismissed.
						Car car = showCars.get(position);
						edt_number.setText(car.getNumber());
						edt_vin.setText(car.getVin());
						type.setSelection(car.getType());
						edt_number.dismissDropDown();
					}
				});
				
				return convertView;
			}
			
		}
}
