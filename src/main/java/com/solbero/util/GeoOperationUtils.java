/*
 * Converts between [lat, lon] arrays, GeoPoint lists and encoded polyline strings, and loads
 * routes from comma-separated text files. Encoding turns arrays into GeoPoints and hands them to
 * PolylineEncoder's static sampling encoder. decodeGPolyline reverses the 5-bit, zigzag,
 * hundred-thousandth-degree scheme, and the route-building and reversing methods reuse it.
 * encodeRoute and decodeRoute are a separate pair that wrap text in two-character markers and
 * Base64. All methods are static and share no state.
 */
package com.solbero.util;

import com.solbero.ComplexRoute;
import com.solbero.GeoPoint;
import com.solbero.Polyline;
import com.solbero.RouteException;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import biz.source_code.base64Coder.Base64Coder;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class GeoOperationUtils {

	private GeoOperationUtils(){};
	
	/**
	 * Index 0 of each array becomes the first GeoPoint argument and index 1 the second, the order
	 * decodeGPolyline produces.
	 */
	public static List<GeoPoint> convertListToGeoPoints(List<Double[]> locations) {
		List<GeoPoint> stopPoints = new ArrayList<GeoPoint>(locations.size());
		for (Double[] dobs : locations) {
			GeoPoint gp = new GeoPoint(dobs[0], dobs[1]);
			stopPoints.add(gp);
		}
		return stopPoints;
	}
	public static String generatePolylineFromListOfDoubles(List<Double[]> points,int level,int zoomFactor) {
		List<GeoPoint> route = convertListToGeoPoints(points);
		return generatePolylineFromRoute(route, level, zoomFactor);
	}
	
	/**
	 * zoomFactor is passed to PolylineEncoder as its step, a sampling stride: 1 encodes every
	 * point, and 2 encodes every other point from index 0. Only the point string is returned; the
	 * levels string is dropped.
	 */
	public static String generatePolylineFromRoute(List<GeoPoint> route,int level, int zoomFactor) {
		Track track = new Track();
		track.setTrackpoints(route);
		Polyline pol = PolylineEncoder.createEncodings(track, level, zoomFactor);
		return pol.getEncodedPoints();
	}
	
	private static String removeLineSeparators(String s) {
		StringBuilder sb = new StringBuilder(s.length() - 1);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\n' && c != '\r') {
				sb.append(c);
			}
		}
		return sb.toString();
	}
		
	/**
	 * Brackets the trimmed input with the literal markers a@ and ~g before Base64 encoding;
	 * decodeRoute strips two characters from each end to undo this.
	 */
	public static String encodeRoute(String route) {
		StringBuilder sb = new StringBuilder();
		sb.append("a@");
		sb.append(route.trim());
		sb.append("~g");
		return Base64Coder.encodeString(sb.toString());
	}

	/**
	 * The markers are removed by position, not checked; decoded text shorter than four characters
	 * throws StringIndexOutOfBoundsException.
	 */
	public static String decodeRoute(String route) {
		String cadDecode = route.trim();
		byte[] bytes = Base64.decodeBase64(cadDecode.getBytes());
		String routeSimple = new String(bytes);
		routeSimple = routeSimple.substring(2);
		routeSimple = routeSimple.substring(0, routeSimple.length() - 2);
		return routeSimple;

	}
	
	/**
	 * Each value is a run of 5-bit groups, low bits first: a character minus 63 is a group, and a
	 * group of 0x20 or more means another follows. An odd result is negative (zigzag), and values
	 * are deltas on running totals. Example: A is 65-63=2, which is even, so the delta is 1, i.e.
	 * 0.00001 degrees. Empty input gives an empty list; a string cut mid-value throws
	 * StringIndexOutOfBoundsException.
	 */
	public static List<Double[]> decodeGPolyline(String encoded){
		
		int len = encoded.length();
		int index = 0;
		List<Double[]> array =  new ArrayList<Double[]>();         
		double lat = 0;  
		double lng = 0;      

		while (index < len) {        

			int b;      
			int shift = 0;       
			int result = 0;         
			do {        
				b = encoded.charAt(index++) - 63;      
				result |= (b & 0x1f) << shift;       
				shift += 5;       
			}      
			while (b >= 0x20);      
			
			int dlat = (((result & 1) == 1) ? ~(result >> 1) : (result >> 1));      
			lat += dlat;      
			shift = 0;       
			result = 0;       
			do{      
				b = encoded.charAt(index++) - 63;   
				result |= (b & 0x1f) << shift;
				shift += 5;
			}       
			while (b >= 0x20);
			
			int dlng = (((result & 1) == 1) ? ~(result >> 1) : (result >> 1));  
			lng += dlng;
			
			
			double finalLat = lat * 1E-5;
			double finalLng = 1E-5 * lng;
			Double[] gp = new Double[2];
			gp[0] = finalLat;
			gp[1] =	finalLng;
			array.add(gp);       
		}
		return array;
	}
	
	/**
	 * encoded1 fills the route's first point list and encoded2 its second, each in decoded order;
	 * the second is filled only when encoded2 is not blank.
	 */
	public static ComplexRoute decodeGPolylinesIntoRoute(String encoded1,String encoded2){
		List<Double[]> points = decodeGPolyline(encoded1);
		List<Double[]> points2 = decodeGPolyline(encoded2);
		ComplexRoute route =  new ComplexRoute();
		for (int i = 0; i < points.size(); i++) {
			Double[] db = points.get(i);
			GeoPoint gp = new GeoPoint(db[0], db[1]);
			route.addPoint(gp);
		}
		
		if(!StringUtils.isBlank(encoded2)){
			for (int i = 0; i < points2.size(); i++) {
				Double[] db = points2.get(i);
				GeoPoint gp = new GeoPoint(db[0], db[1]);
				route.addPoint2(gp);
			}
		}
		
		return route;
	}
	/**
	 * Re-encodes the reversed points with level 17 and stride 1, so no point is skipped.
	 */
	public static String reverseRouteDirection(String encoded){
		List<Double[]> points = decodeGPolyline(encoded);
		List<GeoPoint> route = convertListToGeoPoints(points);
		List<GeoPoint> routeReversed =  new ArrayList<GeoPoint>(points.size());
		for(int i=points.size()-1;i>=0;i--){
			routeReversed.add(route.get(i));
		}
		return generatePolylineFromRoute(routeReversed, 17, 1);		
	}
	/**
	 * Memory-maps the file, decodes it as UTF-8 and splits it on the platform line separator. Each
	 * non-empty line must start with lat,lon; spaces around the numbers are allowed and later
	 * fields are ignored. Unparsable numbers become RouteException, a line without a comma throws
	 * ArrayIndexOutOfBoundsException, and invalid UTF-8 raises an IOException.
	 */
	public static ComplexRoute getRouteFromFile(String fileName) throws IOException, RouteException {
		ComplexRoute route = new ComplexRoute(128);
		
		FileInputStream fis=null;
		FileChannel fc=null;
        try {
        	fis = new FileInputStream(fileName);
            fc = fis.getChannel();
            MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            Charset charset = Charset.forName("UTF-8");
            CharsetDecoder decoder = charset.newDecoder();
            CharBuffer charBuffer = decoder.decode(mbb);
            Scanner scanner = new Scanner(charBuffer).useDelimiter(System.getProperty("line.separator"));
            while (scanner.hasNext()) {
            	String line = scanner.next();
            	if(!StringUtils.isEmpty(line)){
            		String[] points = line.split(",");
            		GeoPoint gp;
					try {
						gp = new GeoPoint(Double.parseDouble(points[0].trim()),Double.parseDouble(points[1].trim()));
						route.addPoint(gp);
					} catch (NumberFormatException e) {
						throw new RouteException("An error ocurred while converting point number from route file",e);
					}
            		
            	}
            }
        } finally {
        	// IOExceptions from closing are printed and swallowed, so they do not replace the
        	// returned route or an exception from the try block.
        	try{
        		if(fc!=null)
        			fc.close();
        		
        		if(fis!=null)
        			fis.close();
        	}catch(IOException e){
        		e.printStackTrace();
        		System.out.println("ignore exception");
        	}
            
        }
        return route;
	}
	
	public static void main(String[] args) {
		 
		List<Double[]> geoPoints =  new ArrayList<Double[]>();
		geoPoints.add(new Double[]{20.672940,-103.392330});
		geoPoints.add(new Double[]{20.689640,-103.325730});
		geoPoints.add(new Double[]{20.675510,-103.303070});
		geoPoints.add(new Double[]{20.665870,-103.315090});
		geoPoints.add(new Double[]{20.656880,-103.324360});
		System.out.println(generatePolylineFromListOfDoubles(geoPoints, 3, 1));
		List<Double[]> decode = decodeGPolyline("{td}B`y`vRkgBg_LhwAslCf{@bjAdw@|x@");
		for(Double[] db:decode){
		 System.out.println(db[0]+", "+db[1]);
		}
		
	}
}
