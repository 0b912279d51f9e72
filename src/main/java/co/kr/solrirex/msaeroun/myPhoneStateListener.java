/*
 * Watches call state changes and, when the phone starts ringing, reads a JSON settings file from
 * the app's private storage, stores its values in fields and, if three agent flags are "true" and
 * a network is up, draws a popup over other apps for the incoming number. The call path is
 * onCallStateChanged, then GetContentDB, SetServiceCode, IsOnlineNetwork and MakeReceiveInfo,
 * which starts JSONParse to fill the popup. JSONParse binds the popup's views in onPreExecute,
 * fetches a person lookup in the background, and then shows the first result and maybe a photo.
 * Fields carry the number, host, position, flags, lookup id and views between these steps.
 */
package co.kr.solrirex.msaeroun;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class myPhoneStateListener extends PhoneStateListener 
{
	private String ServicePath = "";
	private String PhoneNumber = "";
	private String UseAgent = "";
	private String UseAgentPrivate= "";
	private String UseAgentMaster = "";
	
	
	/**
	 * Stays "CENTER" until AGENT_POS overwrites it; MakeReceiveInfo sends any value other than
	 * TOP, CENTER or BOTTOM to the top.
	 */
	private String AgentPos = "CENTER";
	private String DBPathFileName = "";
	private String UserEtc1 = "";
	private String UserEtc2 = "";
	
	/**
	 * Id from the first lookup row; it picks the photo and is passed as "targetID" to the visit
	 * screen.
	 */
	private String TargetId = "";
	private Context context;
	private Intent intent;
	private File dbF;

	private View layout;
	private LinearLayout linePreInfo;
	private LinearLayout lineViewInfo;
	private TextView txtPreInfo;
	private TextView textInfo1;
	private TextView textInfo2;
	private TextView textInfo3;
	private ImageView imagePerson;
	private ProgressBar prgBar;
	private Button btnSaveVisit;
	private TextView txtPhoneNumber;

	/**
	 * Static, so all instances share the last seen state; a callback repeating that state is
	 * ignored, so repeated RINGING reports run the lookup once.
	 */
	private static int pState = TelephonyManager.CALL_STATE_IDLE;

	public myPhoneStateListener(Context _context,Intent _intent) 
	{
		context = _context;
		intent = _intent;
		// Resolves "v6database.db" inside the app's files directory; if that file is absent,
		// GetContentDB returns "" and ringing shows nothing.
		DBPathFileName = context.getFileStreamPath("v6database.db").getAbsolutePath();
		dbF = new File(DBPathFileName);
	}

	@Override
//	called on call state changes, with the call state and the caller's phone number as arguments
	public void onCallStateChanged(int state, String incomingNumber) 
	{
//		TelephonyManager.CALL_STATE_RINGING: This constant indicates the phone's ringing state.

//		TelephonyManager.CALL_STATE_IDLE: This constant indicates that the call activity is finished.

//		TelephonyManager.CALL_STATE_OFFHOOK: This constant indicates that the phone is in call state.
		if (state != pState) 
		{
			// Only RINGING does any work; IDLE and OFFHOOK just update pState below.
			switch(state)
            	{              
                case TelephonyManager.CALL_STATE_IDLE:
                    //when Idle i.e no call                    
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    //when Off hook i.e in call                   
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                	//when Ringing              	
                    PhoneNumber = incomingNumber;
                	// The file's lines are joined with no separators, so the JSON must still parse
                	// once its line breaks are gone.
                	String content = GetContentDB(dbF);
                	Log.i("content", content);               	                	
                	if(content != "") {
                		SetServiceCode(content);
                	}                	
                    break;
                default:
                    break;
            	}			
			// Saved after handling, so the next callback is compared with this state.
			pState = state;
		}
	}
	
	/**
	 * Reads AgentPos, ServicePath, UserEtc1 and PhoneNumber, so SetServiceCode must fill them
	 * first.
	 */
	public void MakeReceiveInfo() {
		
		// Drops any popup left from an earlier call; the exception is swallowed when layout is
		// null or not attached, as on the first ring.
		try {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(layout);
		}catch(Exception ex){}

		// Converts 300 dp to pixels; at a density of 2.0 the popup is 600 px wide.
		int popWinWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, context.getResources().getDisplayMetrics());

		// TYPE_PHONE draws above other apps, and FLAG_NOT_FOCUSABLE leaves key input with the
		// window underneath.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(popWinWidth,WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		if (AgentPos.equalsIgnoreCase("TOP")) {
			params.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
		}else if (AgentPos.equalsIgnoreCase("CENTER")) {
			params.gravity = Gravity.CENTER|Gravity.CENTER_HORIZONTAL;  
		}else if (AgentPos.equalsIgnoreCase("BOTTOM")) {
			params.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;  
		}else {
			params.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
		}

		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = layoutInflater.inflate(R.layout.popup_view, null);
		// execute() runs onPreExecute at once on this thread, so the view fields are bound and
		// reset before the layout is added.
		new JSONParse().execute();

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.addView(layout, params);

		Button btnClosePhonePopup = layout.findViewById(R.id.btnClosePhonePopup);
		btnClosePhonePopup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {					
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);	
				wm.removeView(layout);
			}
		});

		Button btnSaveVisit = layout.findViewById(R.id.btnSaveVisit);
		// Closes the popup, then opens v6Saeroun in "VisitWrite" mode for the looked-up person and
		// writer.
		btnSaveVisit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {					
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);	
				wm.removeView(layout);

				Intent intent = new Intent(context, v6Saeroun.class);
				Bundle b = new Bundle();  
				b.putString("servicePath",ServicePath);
				b.putString("targetID",TargetId);
				b.putString("writerID",UserEtc1);
				b.putString("actMode","VisitWrite");
				intent.putExtras(b);
				// NEW_TASK is needed to start an activity from a non-activity context, and
				// CLEAR_TASK with it removes the task's existing activities.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(intent);
			}
		});		
	}
	
	/**
	 * Returns "" for a null or missing file; if reading fails midway, whatever was read so far is
	 * returned.
	 */
	private String GetContentDB(File file) {
		String rsltContent = "";		
		if(file != null && file.exists()) {
			try{
				FileInputStream fis = new FileInputStream(file);
				BufferedReader bufferReader = new BufferedReader(new InputStreamReader(fis));
				String temp;

				while((temp = bufferReader.readLine()) != null){
					rsltContent += temp;
				}
				
				fis.close();
				return rsltContent;
			}
			catch(Exception e){
				e.printStackTrace();
			}	
	    }
		return rsltContent;
	}
	
	/**
	 * A missing key throws and the exception is caught, so no popup appears, though fields set
	 * before that key keep their new values.
	 */
	private void SetServiceCode(String dbStr) {
		try
	    {
	          JSONObject jObj = new JSONObject(dbStr);
	          ServicePath = jObj.get("USE_URL").toString();
	          UseAgent = jObj.get("USE_AGENT").toString();
	          UseAgentPrivate = jObj.get("USE_AGENT_PRIVATE").toString();
	          UseAgentMaster = jObj.getString("USE_AGENT_MASTER");
	          AgentPos = jObj.get("AGENT_POS").toString();
	          UserEtc1 = jObj.getString("USER_ETC1");
	          UserEtc2 = jObj.getString("USER_ETC2");
	          // All three flags must be "true" in any letter case, and the network check must
	          // pass, before the popup is built.
	          if(UseAgent.equalsIgnoreCase("true") 
	        		  && UseAgentPrivate.equalsIgnoreCase("true")
	        		  && UseAgentMaster.equalsIgnoreCase("true")) {
	        	  if(IsOnlineNetwork()) MakeReceiveInfo();
	          }
	    } catch (Exception e)
	    {
	          e.printStackTrace();
	    }
	}
	
	private class JSONParse extends AsyncTask<String, String, JSONObject> {

		@Override
		protected void onPreExecute() {
				super.onPreExecute();

				// Stored in outer fields so that onPostExecute and the save button can reach them
				// later.
				linePreInfo = layout.findViewById(R.id.linePreInfo);
				lineViewInfo = layout.findViewById(R.id.lineViewInfo);
				txtPreInfo = layout.findViewById(R.id.txtPreInfo);
				textInfo1 = layout.findViewById(R.id.txtInfo1);
				textInfo2 = layout.findViewById(R.id.txtInfo2);
				textInfo3 = layout.findViewById(R.id.txtInfo3);
				imagePerson = layout.findViewById(R.id.imagePerson);
				prgBar = layout.findViewById(R.id.prgBar);
				btnSaveVisit = layout.findViewById(R.id.btnSaveVisit);
				txtPhoneNumber = layout.findViewById(R.id.txtPhoneNumber);
				
				linePreInfo.setVisibility(View.VISIBLE);
				prgBar.setVisibility(View.VISIBLE);
				txtPreInfo.setText(PhoneNumber);

				lineViewInfo.setVisibility(View.GONE);
				imagePerson.setVisibility(View.GONE);
				btnSaveVisit.setVisibility(View.GONE);
				txtPhoneNumber.setText("");
				
				textInfo1.setText("");
				textInfo2.setText("");
				textInfo3.setText("");
		}

		@Override
		protected JSONObject doInBackground(String... args) {
				// Posts to the lookup handler on ServicePath, passing the ringing number as the
				// second argument.
				JSONParser jParser = new JSONParser();

				// Getting JSON from URL
				return jParser.getJSONFromUrl("https://" + ServicePath + "/handler/GetPersonInfoToMobileJSon.asmx/GetPersonSearchListByName",PhoneNumber);
		}	
		
		@Override
		protected void onPostExecute(JSONObject json) {
				try {

						// Column order for parseredData: index 0 is id, 1 and 2 are the info
						// lines, 3 is cnt, 4 is msg.
						String[] jsonName = { "id","personInfo1","personInfo2","cnt","msg" };
						// 응답의 "d" 항목에 담긴 JSON 배열을 읽는다.
						JSONArray jArr = new JSONArray(json.getString("d"));
						// One row per array entry, five columns each; every key must be present or
						// getString throws and the outer catch ends the update.
						String[][] parseredData = new String[jArr.length()][jsonName.length];

						
						// JSON 배열에서 각 항목을 읽는다.
						for (int i = 0; i < jArr.length(); i++) {
								// JSON 객체를 하나씩 얻는다.
								JSONObject subObj = jArr.getJSONObject(i);
								for (int j = 0; j < jsonName.length; j++) {
										parseredData[i][j] = subObj.getString(jsonName[j]);
								}
						}
						// With an empty array, reading row 0 throws after the progress views are
						// hidden, so the popup is left with empty info views.
						try
						{

							linePreInfo.setVisibility(View.GONE);
							prgBar.setVisibility(View.GONE);
							txtPreInfo.setText("");
							txtPhoneNumber.setText("");							
							lineViewInfo.setVisibility(View.VISIBLE);
							imagePerson.setVisibility(View.VISIBLE);
							textInfo1.setText(parseredData[0][1]);
							textInfo2.setText(parseredData[0][2]);
							textInfo3.setText(parseredData[0][4]);
							txtPhoneNumber.setText(PhoneNumber);
							TargetId = parseredData[0][0];
							// The save button appears only for a non-empty id other than "0" when
							// USER_ETC2 is "true".
							if( TargetId != null && TargetId.length()!=0 && 
									!TargetId.equalsIgnoreCase("0") && UserEtc2.equalsIgnoreCase("true")) {
								btnSaveVisit.setVisibility(View.VISIBLE);
							}
								
							if( TargetId != null && TargetId.length()!=0 && !TargetId.equalsIgnoreCase("0") ) 
							{
								// The photo is fetched by id and shown at 80 by 80; with no usable
								// id the placeholder stays.
								URI imageURI = new URI("https://" + ServicePath + "/handler/DisplayImage.ashx?id=" + TargetId);
								new ImageLoader(imageURI, imagePerson, 80, 80).execute();
							}					
							else
							{
								Log.d("imageurl", "default");
							}
						}catch(Exception ex) {
							  ex.printStackTrace();
							  
						}
						
				} catch (JSONException e) {
						e.printStackTrace();
				}
	           catch (Exception e)
	           {
	                  e.printStackTrace();
	           }
		}
	}
	
	
	/**
	 * Returns false when there is no active network, since calling isConnectedOrConnecting on a
	 * null NetworkInfo throws the caught NullPointerException.
	 */
	private boolean IsOnlineNetwork() {
        boolean bConnected = false;
        try {
             ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
             NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
             bConnected = activeNetwork.isConnectedOrConnecting();            
        } catch (NullPointerException e) {
             bConnected = false;
        }
        return bConnected;
	}
}
