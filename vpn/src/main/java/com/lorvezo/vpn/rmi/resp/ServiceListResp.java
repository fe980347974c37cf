/*
 * Groups reply nodes into Server entries, each holding a thread-safe list of NodeBase objects
 * whose concrete type marks the node kind. NodeBase keeps identity fields as plain values and
 * name, comment, delay and load as JavaFX properties, so views bound to a node refresh when its
 * setters run. PublicNode, RelayNode, PrivateNode and BridgeNode extend NodeBase with
 * kind-specific fields. Beside the publicServer list of groups, the response builds three fixed
 * groups when it is created, whose node lists start empty.
 */
package com.lorvezo.vpn.rmi.resp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * 服务器国别列表
 *
 * 代表各个国家的服务器列表
 */
public class ServiceListResp
{
    /**
     * Tags both groups and nodes; privateServer below is created with the plivate constant, so
     * references to that group must use this exact name.
     */
    public enum ServerType{ overseas, domestic, plivate, traffic, bridge };

    /**
     * Every constructor creates a CopyOnWriteArrayList, so node is never null after construction
     * and can be iterated while another thread adds to it without ConcurrentModificationException.
     */
    public static class Server
    {
        public int index = 0;
        public String   name;
        public String   code;
        public ServerType type;
        public List<NodeBase> node;

        public Server()                 { this.node = new CopyOnWriteArrayList<>(); }
        /**
         * The name and code form leaves type null, while the code and type form leaves name null;
         * the three fixed groups below use the second form.
         */
        public Server( String name, String code ) { this.name = name; this.code = code; this.node = new CopyOnWriteArrayList<>(); }
        public Server( String code, ServerType type) { this.code = code; this.type = type; this.node = new CopyOnWriteArrayList<>(); }
    }

    /**
     * Node base whose property accessors return the live JavaFX objects, so setters fire change
     * events to any bound cell.
     */
    public static class NodeBase
    {
        private int index = 0;
        private String   hostId;
        private String   code;
        private ServerType type;

        private final SimpleStringProperty name = new SimpleStringProperty();
        private final SimpleStringProperty comment = new SimpleStringProperty();
        private final SimpleLongProperty delay = new SimpleLongProperty();
        private final SimpleDoubleProperty load = new SimpleDoubleProperty();

        /**
         * Delay starts at -1 and load at 0; setLoad divides by 100, so load reads 0.0 either way.
         */
        public NodeBase()
        {
            setDelay( -1L );
            setLoad( 0D );
        }

        /**
         * Two nodes are unequal only when both hostIds are non-null and differ; if either hostId
         * is null they count as equal, and any non-null argument that is not a NodeBase throws
         * ClassCastException at the cast.
         */
        @Override
        public boolean equals( Object o )
        {
            if( o == null )
                return false;

            NodeBase another = (NodeBase)o;
            if( this.hostId != null && another.hostId != null && !this.hostId.equals( another.hostId ) )
                return false;

            return true;
        }

        /**
         * Returns the property object itself, so binding to it tracks later setName calls.
         */
        public SimpleStringProperty nameProperty()
        {
            return name;
        }

        public String getName()
        {
            return name.get();
        }

        public void setName( String name )
        {
            this.name.set( name );
        }

        public SimpleStringProperty commentProperty()
        {
            return comment;
        }

        public String getComment()
        {
            return comment.get();
        }

        public void setComment( String value )
        {
            comment.set( value );
        }

        public SimpleLongProperty delayProperty()
        {
            return delay;
        }

        public long getDelay()
        {
            return delay.get();
        }

        public void setDelay( long delay )
        {
            this.delay.set( delay );
        }

        public SimpleDoubleProperty loadProperty()
        {
            return load;
        }

        public double getLoad()
        {
            return load.get();
        }

        /**
         * Stores the argument divided by 100, so setLoad(45) makes getLoad return 0.45 and the
         * loadProperty observers see 0.45.
         */
        public void setLoad( double load )
        {
            this.load.set( load / 100D );
        }

        public String getHostId()
        {
            return hostId;
        }

        public void setHostId( String value )
        {
            hostId = value;
        }

        public String getCode()
        {
            return code;
        }

        public void setCode( String value )
        {
            code = value;
        }

        public ServerType getType()
        {
            return type;
        }

        public void setType( ServerType value )
        {
            type = value;
        }

        public int getIndex()
        {
            return index;
        }

        public void setIndex( int value )
        {
            index = value;
        }
    }

    /**
     * Node kind that adds an expiry value and a bindable IP address string.
     */
    public static class PrivateNode extends NodeBase
    {
        /**
         * Plain long rather than a property, so changing it sends no change event;
         * package-private, so classes in this package can set it without the setter.
         */
        long          expire;

        private final SimpleStringProperty ipAddr = new SimpleStringProperty();

        public long getExpire()
        {
            return expire;
        }

        public void setExpire( long value )
        {
            expire = value;
        }

        public SimpleStringProperty ipAddrProperty()
        {
            return ipAddr;
        }

        public String getIpAddr()
        {
            return ipAddr.get();
        }

        public void setIpAddr( String ipAddr )
        {
            this.ipAddr.set( ipAddr );
        }
    }

    /**
     * Adds ping host and port fields and a bridgeable flag, all plain values; RelayNode extends
     * this class, so relay nodes carry them too.
     */
    public static class PublicNode extends NodeBase
    {
        private String  pingHost;

        private int     pingPort;

        private boolean bridgeable;

        public String getPingHost()
        {
            return pingHost;
        }

        public void setPingHost( String pingHost )
        {
            this.pingHost = pingHost;
        }

        public int getPingPort()
        {
            return pingPort;
        }

        public void setPingPort( int port )
        {
            this.pingPort = port;
        }

        public boolean isBridgeable()
        {
            return this.bridgeable;
        }

        public void setBridgeable( boolean value )
        {
            this.bridgeable = value;
        }
    }

    /**
     * A PublicNode that also holds brgeId, brgeIso and a bindable brgeName; only brgeName fires
     * change events.
     */
    public static class RelayNode extends PublicNode
    {
        private String brgeId;
        private String brgeIso;

        private final SimpleStringProperty brgeName = new SimpleStringProperty();

        public String getBrgeId()
        {
            return brgeId;
        }

        public void setBrgeId( String value )
        {
            this.brgeId = value;
        }

        public String getBrgeIso()
        {
            return brgeIso;
        }

        public void setBrgeIso( String value )
        {
            this.brgeIso = value;
        }

        public SimpleStringProperty brgeNameProperty()
        {
            return this.brgeName;
        }

        public String getBrgeName()
        {
            return brgeName.get();
        }

        public void setBrgeName( String name )
        {
            this.brgeName.set( name );
        }
    }

    /**
     * Extends NodeBase directly, not PublicNode, so it keeps its own ping host and port, has no
     * bridgeable flag and fails an instanceof PublicNode check.
     */
    public static class BridgeNode extends NodeBase
    {
        private String  pingHost;
        private int     pingPort;

        /**
         * Long property so views bound to remoteProperty refresh on setRemote.
         */
        private final SimpleLongProperty remote = new SimpleLongProperty();

        public String getPingHost()
        {
            return pingHost;
        }

        public void setPingHost( String pingHost )
        {
            this.pingHost = pingHost;
        }

        public int getPingPort()
        {
            return pingPort;
        }

        public void setPingPort( int value )
        {
            this.pingPort = value;
        }

        public SimpleLongProperty remoteProperty()
        {
            return remote;
        }

        public long getRemote()
        {
            return remote.get();
        }

        public void setRemote( long remote )
        {
            this.remote.set( remote );
        }
    }

    /**
     * Result starts at -1 and routeVer at 0 until the reply is filled.
     */
    public int                 result = -1;
    public int                 routeVer = 0;
    public String              isoCode;

    /**
     * Country groups; a CopyOnWriteArrayList so readers can iterate while groups are added.
     */
    public List<Server> publicServer = new CopyOnWriteArrayList<>();

    /**
     * Fixed group created with code private and type plivate, its name left null and its node list
     * empty.
     */
    public Server              privateServer = new Server( "private", ServerType.plivate );

    public Server              trafficServer = new Server( "traffic", ServerType.traffic );

    public Server              bridgeServer = new Server( "bridge", ServerType.bridge );
}
