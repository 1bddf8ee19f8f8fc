/*
 * Offers lazy collection views: Mapping applies map to each source element as it is iterated,
 * flatten chains several collections, Range computes evenly spaced doubles, and reduce groups
 * pairs by key.
 */
package itec.util;

import com.torriza.vei.util.Pair;

import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class Mapping<FROM, TO> extends AbstractCollection<TO> {
	public static <T,C extends Collection<T>> Collection<T> flatten(final Collection<C> f) {
		return new AbstractCollection<T>() {
			public Iterator<T> iterator() {
				return new Iterator<T>() {
					Iterator<C> base=f.iterator();
					Iterator<T> current=base.hasNext() ? base.next().iterator():null;
					public boolean hasNext() {
						// Skips exhausted and empty inner collections; next assumes this has run
						// first.
						while (current!=null) {
							if (current.hasNext()) return true;
							else {
								current= base.hasNext() ? base.next().iterator():null;
							}
						}
						return false;						
					}

					public T next() {
						return current.next();
					}

					public void remove() {
						current.remove();
					}				
				};
			}

			// Sums the inner sizes anew on each call.
			public int size() {
				int sum=0;
				for (Collection<T> c:f) {
					sum+=c.size();
				}
				return sum;
			}			
		};
	}
	
	public Mapping(FROM[] src) {this(Arrays.asList(src));}
	public Mapping(Collection<FROM> src) {this.src=src;}
	private Collection<FROM> src;
	public Iterator<TO> iterator() {
		final Iterator<FROM> i=src.iterator();
		return new Iterator<TO>(){
			public boolean hasNext() {return i.hasNext();}
			// map runs again on every iteration; results are not stored.
			public TO next() {return map(i.next());}
			public void remove() {i.remove();}			
		};
	}
	
	protected abstract TO map(FROM f);
	public int size() {return src.size();}
	
	
	public static class Range extends AbstractList<Double> {
		private double start;
		private double end;
		private double step;
		public Range(double start,double end, double step) {this.start=start;this.end=end;this.step=step;}
		public Double get(int index) {
			return start+step*index;
		}

		public int size() {
			// Counts steps and includes end when it lands exactly, e.g. 0 to 1 by 0.5 gives
			// (1+0.5)/0.5 = 3 values: 0, 0.5, 1.
			return (int)((end+step-start)/step);
		}
		
	}
	/**
	 * Groups right values by left key in source order, keeping duplicates, with each key's values
	 * in a new ArrayList.
	 */
	public static <K,V> Map<K,Collection<V>> reduce(Collection<Pair<K,V>> src) {
		Map<K,Collection<V>> map=new HashMap<K,Collection<V>>();
		for (Pair<K,V> e:src) {
			Collection<V> l=map.get(e.left);
			if (l==null) {
				l=new ArrayList<V>();
				map.put(e.left, l);
			}
			l.add(e.right);
		}		
		return map;
	}

}
