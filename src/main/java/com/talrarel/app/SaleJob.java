/*
 * Keeps a watch list of game ids in shared preferences and polls the Steam appdetails API hourly
 * for Saudi prices. It posts a notification when a game goes from no discount to a discount. The
 * UI calls sync, which rewrites the list, manages the channel and schedules or cancels the
 * persisted periodic job. onStartJob fetches prices on a worker thread, and record compares and
 * stores each result. sync and record both lock on SaleJob.class.
 */
package com.talrarel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleJob extends JobService
{
	private static final int JOB=37201;
	private static final String CHANNEL="favorite_discounts";
	/**
	 * One worker thread per job run, interrupted by onStopJob.
	 */
	private Thread worker;

	private static SharedPreferences prefs(Context c)
	{
		return c.getSharedPreferences("discount_watch",MODE_PRIVATE);
	}

	static synchronized void sync(Context c,JSONObject req)throws JSONException
	{
		SharedPreferences p=prefs(c);
		// next holds only the ids in the request, so omitted ids are dropped and duplicate ids
		// merge into one entry.
		JSONObject games=new JSONObject(p.getString("games","{}")),next=new JSONObject();
		JSONArray items=req.getJSONArray("items");
		for(int i=0;i<items.length();i++)
		{
			JSONObject item=items.getJSONObject(i);
			int id=item.optInt("id");if(id<=0)continue;
			String key=String.valueOf(id);
			JSONObject g=games.optJSONObject(key);
			// A new id starts with the item's discount, or -1 if it has none, plus a random
			// generation. A kept id keeps its stored discount and generation, and only its name is
			// refreshed.
			if(g==null) g=new JSONObject().put("discount",item.optInt("discount",-1))
				.put("generation",UUID.randomUUID().toString());
			next.put(key,g.put("name",item.optString("name",key)));
		}
		p.edit().putString("games",next.toString())
			.putBoolean("english",req.optBoolean("english")).apply();
		JobScheduler scheduler=c.getSystemService(JobScheduler.class);
		// An empty list cancels polling and skips creating the channel.
		if(next.length()==0){scheduler.cancel(JOB);return;}
		NotificationManager m=c.getSystemService(NotificationManager.class);
		m.createNotificationChannel(new NotificationChannel(CHANNEL,
			req.optBoolean("english")?"Favorite game discounts":"خصومات الألعاب المفضلة",
			NotificationManager.IMPORTANCE_DEFAULT));
		// The job is scheduled only when none is pending, so repeated syncs do not reset the
		// hourly period.
		if(scheduler.getPendingJob(JOB)==null) scheduler.schedule(new JobInfo.Builder(JOB,
			new ComponentName(c,SaleJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
			.setPeriodic(3600000L).setPersisted(true).build());
	}

	@Override public boolean onStartJob(JobParameters params)
	{
		worker=new Thread(()->
		{
			boolean ok=true;
			try
			{
				JSONObject games=new JSONObject(prefs(this).getString("games","{}"));
				List<String> ids=new ArrayList<>();
				games.keys().forEachRemaining(ids::add);
				// Twenty ids per request: with 45 ids the batches are [0,20), [20,40) and [40,45).
				for(int i=0;i<ids.size()&&!Thread.currentThread().isInterrupted();i+=20)
				{
					List<String> batch=ids.subList(i,Math.min(ids.size(),i+20));
					JSONObject r=fetch(batch);
					for(String id:batch)
					{
						// An interrupted run returns without jobFinished, because onStopJob has
						// already asked for a reschedule.
						if(Thread.currentThread().isInterrupted()) return;
						JSONObject entry=r.optJSONObject(id);
						if(entry==null||!entry.optBoolean("success")) continue;
						JSONObject price=entry.optJSONObject("data")==null?null
							:entry.optJSONObject("data").optJSONObject("price_overview");
						if(price==null||!price.has("discount_percent")) continue;
						// The generation comes from the snapshot taken at job start, and record
						// checks it against the current stored entry.
						record(id,games.getJSONObject(id).getString("generation"),
							price.getInt("discount_percent"));
					}
				}
			}catch(Exception e){ok=false;}
			// Any exception reports needsReschedule=true, so the system retries the job.
			if(!Thread.currentThread().isInterrupted()) jobFinished(params,!ok);
		},"favorite-prices");
		worker.start();
		return true;
	}

	private JSONObject fetch(List<String> ids)throws Exception
	{
		HttpURLConnection c=(HttpURLConnection)new URL("https://store.steampowered.com"
			+"/api/appdetails?cc=sa&filters=price_overview&appids="+String.join(",",ids))
			.openConnection();
		c.setReadTimeout(12000);c.setConnectTimeout(10000);
		try(BufferedReader in=new BufferedReader(new InputStreamReader(
			c.getInputStream(),"UTF-8")))
		{
			StringBuilder r=new StringBuilder();String l;while((l=in.readLine())!=null)r.append(l);
			return new JSONObject(r.toString());
		}finally{c.disconnect();}
	}

	/**
	 * Reads the current stored entry under the lock, so changes made by a concurrent sync are
	 * kept.
	 */
	private void record(String id,String generation,int discount)throws Exception
	{
		synchronized(SaleJob.class)
		{
			SharedPreferences p=prefs(this);
			JSONObject games=new JSONObject(p.getString("games","{}")),g=games.optJSONObject(id);
			// Skip results for entries that were removed or re-added since the fetch started.
			if(g==null||!generation.equals(g.optString("generation"))) return;
			int previous=g.optInt("discount",-1);
			if(previous==discount) return;
			// A notification fires only on a change from 0 to a positive value. For example, 0→25
			// notifies, -1→25 (first observation) and 25→40 only store the new value.
			if(previous==0&&discount>0)
			{
				NotificationManager m=getSystemService(NotificationManager.class);
				// Returning before the write leaves 0 stored, so the sale notifies on a later run
				// once notifications are enabled.
				if(!m.areNotificationsEnabled()||m.getNotificationChannel(CHANNEL)
					.getImportance()==NotificationManager.IMPORTANCE_NONE) return;
				boolean english=p.getBoolean("english",false);
				PendingIntent open=PendingIntent.getActivity(this,0,new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://store.steampowered.com/app/"+id+"/?cc=sa")),
					PendingIntent.FLAG_IMMUTABLE);
				// Tagged by game id, so a newer notification for the same game replaces the older
				// one.
				m.notify(id,1,new Notification.Builder(this,CHANNEL)
					.setSmallIcon(android.R.drawable.star_on)
					.setContentTitle(g.getString("name"))
					.setContentText(english?discount+"% off on Saudi Steam"
						:"خصم "+discount+"٪ في متجر Steam السعودي")
					.setContentIntent(open).setAutoCancel(true).build());
			}
			g.put("discount",discount);
			p.edit().putString("games",games.toString()).apply();
		}
	}

	@Override public boolean onStopJob(JobParameters params)
	{
		if(worker!=null) worker.interrupt();
		// Returning true asks the system to reschedule the interrupted job.
		return true;
	}
}
