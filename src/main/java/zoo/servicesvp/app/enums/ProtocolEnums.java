/*
 * Enumerates four protocol kinds as plain constants with no data.
 */
package zoo.servicesvp.app.enums;

public enum ProtocolEnums {
    OPENVPN, Stunnel, TROJAN, SSD
}
