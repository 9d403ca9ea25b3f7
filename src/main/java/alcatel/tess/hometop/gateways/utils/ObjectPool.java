package alcatel.tess.hometop.gateways.utils;

import java.util.Stack;

/**
 * A pool of objects of one class. acquire() hands out a released object that is still valid, or a
 * new one made with the class's no-argument constructor; release() recycles the object and keeps
 * it.
 */
public class ObjectPool {

  public ObjectPool(Class clazz) throws ClassNotFoundException {
    this.clazz = clazz;
  }

  public Object acquire() {
    synchronized (pool) {
      while (!pool.isEmpty()) {
        Object o = pool.pop();
        if (!(o instanceof Recyclable) || ((Recyclable) o).isValid())
          return o;
      }
    }
    try {
      return clazz.newInstance();
    } catch (Exception e) {
      throw new RuntimeException("could not instantiate " + clazz.getName() + ": " + e);
    }
  }

  public void release(Object o) {
    if (o instanceof Recyclable)
      ((Recyclable) o).recycled();
    synchronized (pool) {
      pool.push(o);
    }
  }

  private final Class clazz;
  private final Stack pool = new Stack();
}
