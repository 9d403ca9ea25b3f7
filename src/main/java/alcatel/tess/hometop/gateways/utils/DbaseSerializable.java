/*
 * Marker type that extends FastCacheSerializable and adds no members of its own.
 */
package alcatel.tess.hometop.gateways.utils;

import com.caltarex.dbase.api.FastCacheSerializable;

public interface DbaseSerializable extends FastCacheSerializable {
}
