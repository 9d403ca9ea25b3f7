/*
 * Lets a caller obtain, from a Config, the Serializer used for cookies.
 */
package alcatel.tess.hometop.gateways.utils;

public interface ConfigSerializerInterface {
  Serializer getCookiesSerializer(Config cfg);
}
