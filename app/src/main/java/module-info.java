module cl.mivavel.app {
  requires cl.mivavel.lib;

  // modules with external dependencies
  requires jakarta.json.bind;
  requires jakarta.mail;
  requires jakarta.xml.bind;

  requires java.management;

  requires org.apache.commons.dbcp2;
  requires org.apache.commons.pool2;

  // Java SE modules
  requires java.logging;

  exports cl.mivavel.app;
}
