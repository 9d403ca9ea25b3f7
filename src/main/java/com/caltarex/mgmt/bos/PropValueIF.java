package com.caltarex.mgmt.bos;

/**
 * A property value of the management tree (see PropValue).
 */
public interface PropValueIF {
}
