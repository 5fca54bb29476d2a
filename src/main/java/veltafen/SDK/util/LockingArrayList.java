/*
 * ArrayList whose add and removeAt take a private lock, so those two calls exclude each other.
 * Every other method, including get, iteration and remove(Object), runs without the lock.
 */
package veltafen.SDK.util;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LockingArrayList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	private final Lock lock = new ReentrantLock();

	@Override
	public boolean add(E object) {
		lock.lock();
		try {
			return super.add(object);
		} finally {
			lock.unlock();
		}
	}

	public E removeAt(int index) {
		lock.lock();
		try {
			return super.remove(index);
		} finally {
			lock.unlock();
		}
	}
	
}
