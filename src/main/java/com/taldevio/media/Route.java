/*
 * Keeps an ordered list of track points, running bounds for time, elapsed value and position, and
 * two id indexes split by point group. The list starts with a placeholder point of id -1, and the
 * first added point replaces it. markAllPending marks every point and rewinds the insert position,
 * so the addPoint calls that follow overwrite slots from the front and reuse an already indexed
 * instance that has the same id and key. removeMarked then removes whatever is still marked.
 * Adding, removing and resetting synchronize on the list itself.
 */
package com.taldevio.media;

import java.util.ArrayList;
import java.util.List;

public class Route {
	public String label;
	public long id;
	public String name;
	public String displayName; // with capacity
	public String shortTitle; // with capacity
	public String baseName;
	/**
	 * Time and elapsed bounds start at sentinels so the first sample sets both ends; hasTimeBounds
	 * and hasElapsedBounds test for them.
	 */
	public long minTime = Long.MAX_VALUE;
	public long maxTime = 0;
	public long minElapsed = Long.MAX_VALUE;
	public long maxElapsed = 0;
	/**
	 * Latitude and longitude bounds start inverted, so the first point with a position replaces
	 * all four; e.g. a first point at lat 10, lon 20 gives minLat = maxLat = 10 and minLon =
	 * maxLon = 20.
	 */
	public double minLat = +90.0;
	public double maxLat = -90.0;
	public double minLon = +180.0;
	public double maxLon = -180.0;
	/**
	 * Companion coordinate at each extreme: minLatLon is the longitude of the point that set
	 * minLat, minLonLat the latitude of the point that set minLon, and likewise for the maxima.
	 */
	public double minLatLon;
	public double maxLatLon;
	public double minLonLat;
	public double maxLonLat;
	/**
	 * Set whenever a position extends any bound; nothing here clears it.
	 */
	public boolean boundsChanged = false;
	public boolean selected = false;
	public boolean hidden = false;
	public boolean locked; 
	public boolean loaded;
	public boolean dirty;
	public String tag = null;
	public long remoteId = -1;
	public boolean enabled = true;
	public boolean readOnly = false;
	/**
	 * Real points added since the last markAllPending, lowered by each removal; fixCapacityToCount
	 * copies it into capacity.
	 */
	public int addedCount = 0;
	/**
	 * Starts at 16 and drops by one per removal, not below 0; updateTitle shows it only once
	 * capacityExplicit is set.
	 */
	private int capacity = 0;
	private boolean capacityExplicit = false;
	/**
	 * Next list slot addPoint writes; markAllPending rewinds it to 0 and each real point added
	 * advances it.
	 */
	private int insertIndex = 0;
	private final ArrayList<TrackPoint> points = new ArrayList<TrackPoint>(16);
	public RouteListener listener;
	// indexed point list
	private final LongIndex<TrackPoint> primaryIndex = new LongIndex<TrackPoint>();
	/**
	 * Points whose group() is 0 are indexed in primaryIndex, all others here; both map id to the
	 * stored instance.
	 */
	private final LongIndex<TrackPoint> secondaryIndex = new LongIndex<TrackPoint>();
	
	public Route() {
		this(null);
	}
	
	/**
	 * Starts with a placeholder of id -1 in slot 0, which the first addPoint replaces.
	 */
	public Route(RouteListener listener) { 
		primaryIndex.clear();
		secondaryIndex.clear();
		this.listener = listener;
		// add dummy point at beginning of list
		TrackPoint p = new TrackPoint();
		p.id = -1;
		p.route = this;
		points.add(p);
		capacity = 16;
	}
	
	public void addPoint(TrackPoint p) {
		if (null == p)
			return;
		LongIndex<TrackPoint> index = (p.group() == 0 ? primaryIndex : secondaryIndex); 
		TrackPoint q = index.get(p.id);
		// An indexed point with this id is reused only if its key matches too; otherwise the new
		// instance is stored and replaces the index entry.
		if (null != q) {
			if (!q.key.equals(p.key))
				q = null;
		}
		// The reused instance may already sit at another slot, so the list can then hold it twice;
		// dropPoint removes such a second copy.
		if (null != q)
			p = q;
		p.marked = false;
		synchronized (points) {
			if (points.size() == 0)
				points.add(p);
			else {
				// Replace the placeholder, else overwrite slot insertIndex while it lies inside
				// the list, else add there; e.g. after markAllPending on three points, three
				// additions overwrite slots 0 to 2 and a fourth is appended at 3.
				if (points.get(0).id == -1)
					points.set(0, p);
				else if (points.size() > insertIndex)
					points.set(insertIndex, p);
				else
					points.add(insertIndex, p);
			}
		}
		// The placeholder id -1 is neither indexed nor counted.
		if (p.id != -1) {
			if (null == q) {
				index.put(p.id, p);
			}
			addedCount++;
			insertIndex++;
		}
		if (p.hasTime()) {
			if (p.time < minTime)
				minTime = p.time;
			if (p.time > maxTime)
				maxTime = p.time;
		} else if (p.hasElapsed()) {
			// Elapsed is scaled by 1000 before comparison and is tracked only for points without a
			// time.
			long e = 1000L * p.elapsed; 
			if (e < minElapsed)
				minElapsed = e;
			if (e > maxElapsed)
				maxElapsed = e;
		}
		if (!p.hasLatLon())
			return;
		double lat = p.lat;
		double lon = p.lon;
		if (minLat > lat) {
			minLat = lat;
			minLatLon = lon;
			boundsChanged = true;
		}
		if (maxLat < lat) {
			maxLat = lat;
			maxLatLon = lon;
			boundsChanged = true;
		}
		if (minLon > lon) {
			minLon = lon;
			minLonLat = lat;
			boundsChanged = true;
		}
		if (maxLon < lon) {
			maxLon = lon;
			maxLonLat = lat;
			boundsChanged = true;
		}
	}
	
	public boolean hasElapsedBounds() {
		return minElapsed < Long.MAX_VALUE && maxElapsed > 0;
	}
	
	public boolean hasTimeBounds() {
		return minTime < Long.MAX_VALUE && maxTime > 0;
	}
	
	/**
	 * Collects marked points first and removes them afterwards, so the list is not changed while
	 * being walked; each removal also clears the index entry.
	 */
	public void removeMarked() {
		final ArrayList<TrackPoint> list = this.points;
		List<TrackPoint> unusedPoints = new ArrayList<TrackPoint>();
		synchronized (list) {
			final int size = list.size();
			for (int i = 0; i < size; i++) {
				TrackPoint p = list.get(i);
				if (p.marked)
					unusedPoints.add(p);
			}
		}
		for (int i = 0, length = unusedPoints.size(); i < length; i++) {
			removePoint(unusedPoints.get(i));
		}
	}
	
	/**
	 * Restores the constructed state: one placeholder, capacity 16, counters at 0 and empty
	 * indexes; capacityExplicit keeps its value.
	 */
	public void reset() {
		synchronized (points) {
			points.clear();
			// add dummy point at beginning of list
			TrackPoint p = new TrackPoint();
			p.id = -1;
			p.route = this;
			points.add(p);
			capacity = 16;
			markAllPending();
			primaryIndex.clear();
			secondaryIndex.clear();
		}
	}

	/**
	 * Example: a 20-character name becomes its first 12 characters, "..." and its last 4; names of
	 * up to 16 characters stay whole. An explicit capacity of 16 appends "  (16)".
	 */
	public void updateTitle(boolean withCapacity) {
		if (null == name)
			name = "";
		final String capacityInfo = capacityExplicit ? "  (" + capacity + ")" : "";
		this.displayName = name + capacityInfo; 
		if (withCapacity) {
			int nameLength = name.length();
			this.shortTitle = nameLength > 16 ?
					name.substring(0, 12) + "..." + name.substring(nameLength - 4, nameLength) + capacityInfo :
					name + capacityInfo;
			this.baseName = name;
		} else
			this.shortTitle = this.displayName;
	}
	
	
	// getters / setters
	public ArrayList<TrackPoint> getPoints() {
		return points;
	}
	
	public int getCapacity() {
		return capacity;
	}
	
	public int getSize() {
		return points.size();
	}
	
	public boolean isRemote() {
		return remoteId != -1;
	}
	
	/**
	 * Remote routes count as synced without checking; otherwise every point, the placeholder
	 * included, must report synced.
	 */
	public boolean allSynced() {
		if (isRemote())
			return true;
		for (int i = 0, count = points.size(); i < count ; i++) {
			if (!points.get(i).isSynced())
				return false;
		}
		return true;
	}

	public boolean isIndexed(TrackPoint p) {
		LongIndex<TrackPoint> index = (p.group() == 0 ? primaryIndex : secondaryIndex); 
		TrackPoint q = index.get(p.id);
		return (null != q) && q.key.equals(p.key);
	}

	public void markAllPending() {
		addedCount = 0;
		insertIndex = 0;
		for (int i = 0, length = points.size(); i < length; i++) {
			points.get(i).marked = true;
		}
	}
	
	// removes the second occurrence of the point, if any
	public void dropPoint(TrackPoint p) {
		// Skips the first match and removes the second, adjusting counters like removePoint but
		// leaving the index alone.
		synchronized (points) {
			boolean handled = false;
			for (int i = 0, count = points.size(); i < count; i++) {
				if (points.get(i) == p) {
					if (handled) {
						points.remove(i);
						if (capacity > 0)
							capacity--;
						if (addedCount > 0)
							addedCount--;
						if (insertIndex > 0)
							insertIndex--;
						return;
					}
					handled = true;
				}
			}
		}
	}

	/**
	 * Removes the first equal entry, lowers the counters without going below 0, and drops the id
	 * from the group's index.
	 */
	public boolean removePoint(TrackPoint p) {
		synchronized (this.points) {
			if (this.points.remove(p)) {
				if (capacity > 0)
					capacity--;
				if (addedCount > 0)
					addedCount--;
				if (insertIndex > 0)
					insertIndex--;
				LongIndex<TrackPoint> index = (p.group() == 0 ? primaryIndex : secondaryIndex); 
				index.remove(p.id);
				return true;
			}
		}
		return false;
	}

	public boolean hasCapacity() {
		return capacity != 0;
	}
	
	/**
	 * Pre-sizes the backing array and marks the capacity explicit so updateTitle shows it.
	 */
	public void setCapacity(int capacity) {
		this.points.ensureCapacity(capacity);
		this.capacity = capacity;
		this.capacityExplicit = true;
	}
	
	public void fixCapacityToCount() {
		capacity = addedCount;
		capacityExplicit = true;
	}
}
