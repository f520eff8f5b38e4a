package com.caltarix.cascade;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;

/** An FTP server on 127.0.0.1 and a free port, with one user whose home is a local directory. */
public final class LocalFtpServer implements AutoCloseable {
    public static final String USER = "loader";
    public static final String PASSWORD = "secret";

    private final FtpServer server;
    private final FtpServerFactory factory = new FtpServerFactory();

    public LocalFtpServer(File home) throws Exception {
        // The home folder is created first, so a new temp folder can be passed in directly.
        home.mkdirs();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port, so servers in different tests never clash;
        // address reads the real port back later.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(home.getAbsolutePath());
        // WritePermission lets the clients upload, rename and delete files under the home folder.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        // The user is saved into the manager before the factory takes it, so logins succeed as
        // soon as start returns.
        users.save(user);
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
    }

    /** The address to give as host:port. */
    public String address() {
        // The name default must match the one used in addListener, and the port is read after
        // start, so it is the one actually bound.
        return "127.0.0.1:" + factory.getListener("default").getPort();
    }

    @Override
    public void close() {
        server.stop();
    }
}
