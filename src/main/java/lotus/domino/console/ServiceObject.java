package lotus.domino.console;

import java.net.Socket;

/*

The data structure to save the information about a service.

Information like service type <Publish | Subscribe>, service name, user
who gets the service, the service socket and so on are saved here.
Some of these information are used by Service Binder to connect a
publishing and subscribing service to move the data between them.

For different service, there is a ServiceObject for it.

*/

class ServiceObject {
        String    svcType;      // Service type can be Publish or Subscribe
        String    svcName;      // Name of the service
        String    svcUser;      // User who gets the service
        String    svcHost;      // Host name of the connecting service
        int       svcPort;      // TCP port of the connecting service
        Socket    svcSokt;      // Socket established on the service
        boolean   svcConn;      // Indicator of a connected service
        MatchWaitThread  mwt;
}
