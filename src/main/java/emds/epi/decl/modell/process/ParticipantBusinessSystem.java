package emds.epi.decl.modell.process;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;

import javax.xml.namespace.QName;

/**
 * 
 * Reference für ein externes BusinessSystem, das in einer Nachrichtengesteuerten Interaktion
 * partizipiert. Wird in einem Modellteilnehmer referenziert, um einen Aufruf auf Basis der
 * in diesem Kanal getroffenen Protokollablaufbeschreibung zu verstehen
 */
public class ParticipantBusinessSystem extends Participant
{
	Reference<Channel> channel;

	public Reference<Channel> getChannel()
	{
		return channel;
	}

	public void setChannel(Reference<Channel> channel)
	{
		this.channel = channel;
	}
	

	@Override
	public QName getQualifiedName()
	{
		// Requires channel to be set; with a null channel this throws NullPointerException.
		return channel.getQualifiedName();
	}
	
}
