/*
 * Stores history and favourite entries keyed by stop, itinerary and line through the content
 * provider at STIBProvider.URI_HISTORY, with entrytype telling the kinds apart; entries of type
 * "f" are the ones isFavorite looks for. Every add or delete of such an entry broadcasts
 * ACTION_UPDATE_WIDGET.
 */
package be.evletor.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import be.evletor.provider.STIBProvider;

public class HistoryFavoriteUtil
{
	public static Uri addBookmarkLine(Context ctx, String line, String iti, String mode, String haltId, String stopName, String destination, String entrytype, Double latitude, Double longitude)
	{
		// Removes any row with the same entrytype, stop, itinerary and line so the insert replaces
		// it; for type "f" this delete already broadcasts once, so adding a favourite sends the
		// widget broadcast twice.
		HistoryFavoriteUtil.deleteFromBookmarks(ctx, haltId, iti, line, entrytype);
		
		ContentValues contentValues = new ContentValues();
		contentValues.put("line", line);
		contentValues.put("iti", iti);
		contentValues.put("mode", mode);
		contentValues.put("stop", haltId);
		contentValues.put("stopname", stopName);
		contentValues.put("destination", destination);
		contentValues.put("entrytype", entrytype);
		contentValues.put("latitude", latitude);
		contentValues.put("longitude", longitude);
		
		Log.v(HistoryFavoriteUtil.class.getName(), "Lat/long: "+latitude + "/"+longitude);
		
		Uri returnUri = ctx.getContentResolver().insert(STIBProvider.URI_HISTORY, contentValues);
		
		if("f".equals(entrytype))
		{
			Intent intent = new Intent(Broadcast.ACTION_UPDATE_WIDGET);
			ctx.sendBroadcast(intent);
		}
		
		return returnUri;
	}
	
	public static boolean deleteFromBookmarks(Context ctx, String haltId, String iti, String line, String entrytype)
	{
		boolean result = false;
		
		// String.valueOf turns a null argument into the text "null", so a null only matches rows
		// that store that literal.
		if(ctx.getContentResolver().delete(STIBProvider.URI_HISTORY, "entrytype=? AND stop=? AND iti=? AND line=?", new String[] { String.valueOf(entrytype), String.valueOf(haltId), String.valueOf(iti), String.valueOf(line) }) > 0)
			result = true;

		// The broadcast goes out for type "f" even when no row was deleted.
		if("f".equals(entrytype))
		{
			Intent intent = new Intent(Broadcast.ACTION_UPDATE_WIDGET);
			ctx.sendBroadcast(intent);
		}
		
		return result;
	}
	
	public static boolean isFavorite(Context ctx, String haltId, String iti, String line)
	{
		boolean result = false;
		
		Cursor c = ctx.getContentResolver().query(STIBProvider.URI_HISTORY, new String[] { "_id", "line", "iti", "mode", "stop", "stopname", "destination" }, "entrytype='f' AND stop=? AND iti=? AND line=?", new String[] { String.valueOf(haltId), String.valueOf(iti), String.valueOf(line) }, null);
		
		// Only the row count matters here; the projected columns are never read.
		if(c.getCount() > 0)
			result = true;
		
		c.close();
		
		return result;
	}
}
