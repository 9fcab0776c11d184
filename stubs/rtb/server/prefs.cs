$Pref::Server::AdminPassword = "";
$Pref::Server::Password = "";
$Pref::Server::MaxPlayers = "8";
$Pref::Server::Name = "[RTB] Server";
$Pref::Server::MOTD = "Welcome";
$Pref::Server::Port = "28000";
