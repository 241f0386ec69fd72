package com.dalbemex.dankeshare.data;

import java.io.Serializable;
import java.util.Objects;

/**
 * A member of a share circle. Equal by value, so that a copy that crossed the wire finds its
 * entry in the provider's maps.
 */
public class ClientInfo implements Serializable {

	private static final long serialVersionUID = 3542181270584367135L;

	public String ip;

	public String name;

	public ClientInfo getCopy() {
		ClientInfo copy = new ClientInfo();
		copy.ip = ip;
		copy.name = name;
		return copy;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ClientInfo)) {
			return false;
		}
		ClientInfo another = (ClientInfo) obj;
		return Objects.equals(ip, another.ip) && Objects.equals(name, another.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(ip, name);
	}

}
