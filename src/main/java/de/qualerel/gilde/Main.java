/*
 * Runs guilds for a Bukkit server through the /gilde command, chat and player events. Guild and
 * player data share the plugin's config file with the settings: each guild lives under
 * "Gilde.<name>" (Name, Besitzer, Farbe, Mitglieder, Base.*) and each player under
 * "Spieler.<name>" (Gilde, Rang), and every change is followed by saveConfig. onCommand dispatches
 * on the argument count and then on the first argument; most branches check a permission, then
 * guild membership, then ownership, before calling the helpers that read or rewrite those config
 * sections. Pending invites and pending home teleports exist only in memory, in maps keyed by
 * Player that the command, move and quit handlers share.
 */
package de.qualerel.gilde;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener
{
//allgemein zugreifbare variablen
//-------------------------------------------------
  
  public String config = "Config.";
  /**
   * Path pieces joined onto config to build keys such as "Config.GildenChat.GildenchatSymbol".
   */
  public String Gildenchat = "GildenChat.";
  public String Gildenerstellung = "Gildenerstellung.";
 
  /**
   * These fields are read once, when the plugin object is built, which is before onEnable runs
   * loadConfiguration; a key missing at that time gives false, 0 or null from these getters, and
   * later config edits don't change them.
   */
  public boolean activate = getConfig().getBoolean(config + "Aktivieren");
  public boolean bcastdev = getConfig().getBoolean(config + "DevInfos")   ;
  public String prefix = getConfig().getString(config + "Prefix");
  public String noperms = getConfig().getString(config + "KeinePermission");
  public String chatSymbol = getConfig().getString(config + Gildenchat + "GildenchatSymbol");
  
  /**
   * Upper bound on a new guild's name length, checked with <= in the create branch, so the default
   * 15 allows exactly 15 characters.
   */
  public int	maxNameLength = getConfig().getInt(config + Gildenerstellung + "Gildenname-Groesse");
  public int	correctUsage = getConfig().getInt(config + Gildenerstellung + "CorrectUsage");
  public String   chatPrefix = getConfig().getString(config + Gildenchat + "GildenchatPrefix");


  /**
   * Invited player to inviting player; one pending invite per invited player, since invite refuses
   * players already present as keys.
   */
  Map<Player, Player> invites = new HashMap<Player, Player>();
  /**
   * Presence of a player marks a home teleport still pending; the Boolean value itself is never
   * read.
   */
  final Map<Player, Boolean> teleports = new HashMap<Player, Boolean>();
  
  /**
   * Each player's pending home teleport task, so that one player's teleport or move leaves the
   * others' tasks alone.
   */
  final Map<Player, Integer> taskIds = new HashMap<Player, Integer>();
  
//Aktivierung und Deaktivierung
//-------------------------------------------------
 
  public void onEnable()
  {
	// Defaults must be written before listeners start reading the config through the event
	// handlers.
	loadConfiguration();
    System.out.println("[Gilde] Aktiviert!");
    getServer().getPluginManager().registerEvents(this, this);
  }
 
  /**
   * Only logs; the in-memory invites and teleport entries are not saved.
   */
  public void onDisable()
  {
	System.out.println("[Gilde] Deaktiviert!");
  }
  
  /**
   * Writes the file header, adds defaults for the settings keys, and with copyDefaults(true)
   * copies any missing default into the live config so saveConfig persists it.
   */
  public void loadConfiguration()
  {
	getConfig().options().header("Gilde Version 1.6\nSchreibe anstatt '&' das '§' - Zeichen fuer die Farbcodes!");
	getConfig().addDefault(config + "Aktivieren", true);
	getConfig().addDefault(config + "DevInfos", true);
	getConfig().addDefault(config + "Prefix", "§8[§cGilde§8]§c");
	getConfig().addDefault(config + "KeinePermission", " §cKeine Permission dafuer!");
	getConfig().addDefault(config + Gildenerstellung + "Gildenname-Groesse", 15);
	getConfig().addDefault(config + Gildenchat + "GildenchatPrefix", "§8[§cGilde§8]§6");
	getConfig().addDefault(config + Gildenchat + "GildenchatSymbol", "*");
	getConfig().options().copyDefaults(true);
	saveConfig();
	
	
  }
  
//Befehle zum Plugin
//-------------------------------------------------

  public boolean onCommand(CommandSender sender, Command cmd, String cmdlabel, String[] args)
  {
    // A deactivated plugin, other commands and non-player senders return false here, so the cast
    // below only sees players.
    if (!activate || !(cmd.getName().equalsIgnoreCase("gilde") && (sender instanceof Player))) return false;
    
   // With no arguments the help text is sent; execution then passes every length check below and
   // ends at the final return false.
   Player p = (Player) sender;
        if(args.length == 0) {
          p.sendMessage("");
         p.sendMessage("§8§l[]§6=========§l§8[]§cBefehle§8§l[]§6=========§l§8[]");
          p.sendMessage("§c/gilde create §6Gilde gruenden.");
          // Colour commands are listed only for the guild owner, matching the isOwner check in the
          // colour branches.
          if (isOwner(p)) p.sendMessage("§c/gilde color §6Farbe des Gildennamens aendern.");
          if (isOwner(p)) p.sendMessage("§c/gilde colorlist §6Liste der moeglichen Farben.");
          p.sendMessage("§c/gilde invite §6Spieler einladen.");
          p.sendMessage("§c/gilde rank §6Spielerrang festlegen.");
          p.sendMessage("§c/gilde kick §6Spieler kicken.");
          p.sendMessage("§c/gilde home §6zum Gildenheim porten.");
          p.sendMessage("§c/gilde sethome §6Gildenheim setzen.");
          p.sendMessage("§c/gilde leave §6Gilde verlassen.");
          p.sendMessage("§c/gilde info §6Mitglieder der Gilde.");
          p.sendMessage("§c/gilde close §6Gilde schliessen.");
          p.sendMessage("§c" + chatSymbol + " §6vor dem Text fuer den Gilden-Chat.");
          p.sendMessage("§8§l[]§6===========================§l§8[]");
        }

        
        
        
       // Single-word subcommands; these are separate ifs, not else-ifs, but each compares args[0]
       // to a different word, so at most one runs.
       if(args.length == 1) {
    	   // Lists the codes accepted by "/gilde color"; the "$" strings are what the user types,
    	   // the "§" ones colour the sample word.
    	   if (args[0].equalsIgnoreCase("colorlist")) {
          p.sendMessage("$0 fuer die Farbe §0SCHWARZ");
          p.sendMessage("$1 fuer die Farbe §1DUNKELBLAU");
          p.sendMessage("$2 fuer die Farbe §2DUNKELGRUEN");
          p.sendMessage("$3 fuer die Farbe §3AQUAMARIN");
          p.sendMessage("$4 fuer die Farbe §4DUNKELROT");
          p.sendMessage("$5 fuer die Farbe §5LILA");
          p.sendMessage("$6 fuer die Farbe §6GOLD");
          p.sendMessage("$7 fuer die Farbe §7GRAU");
          p.sendMessage("$8 fuer die Farbe §8DUNKELGRAU");
          p.sendMessage("$9 fuer die Farbe §9BLAU");
          p.sendMessage("$a fuer die Farbe §aHELLGRUEN");
          p.sendMessage("$b fuer die Farbe §bSMARAGDGRUEN");
          p.sendMessage("$c fuer die Farbe §cROT");
          p.sendMessage("$d fuer die Farbe §dPINK");
          p.sendMessage("$e fuer die Farbe §eGELB");
          p.sendMessage("$f fuer die Farbe §fWEISS");
   	   }
          if (args[0].equalsIgnoreCase("rank")) {
          	p.sendMessage(prefix + " §cKortrekte Verwendung: §6/Gilde rank [Name] [Rang]");
          	p.sendMessage(prefix + " §cRaenge:§6 [Lehrling/Novize/Ratsmitglied/Gildenmeister]");
          }
          
        if (args[0].equalsIgnoreCase("create")) {
    	  p.sendMessage(prefix + " §cKorrekte Verwendung: §6/Gilde create [Name]");
        }
        
        if (args[0].equalsIgnoreCase("invite")) {
      	  p.sendMessage(prefix + " §cKorrekte Verwendung: §6/Gilde invite [Name]"); 	
        }
        
       // Shows the sender's guild with its stored colour and lists members: online ones in gold
       // with their current name, offline ones in red with the name kept in the list.
       if (args[0].equalsIgnoreCase("info")) {
    	   if(!p.hasPermission("gilde.info")) {
    		   p.sendMessage(prefix + noperms);
    	   }
    	   else { 
	    	   if (claned(p)) {
	    		 String clan = getConfig().getString("Spieler." + p.getName() + ".Gilde");
	    		 String farbe = getConfig().getString("Gilde." + getClan(p) + ".Farbe");
	    		 List members = getPlayers(getClan(p));
	    		 
	    		 p.sendMessage(" ");
	    		 p.sendMessage("§6§l§8[]§6===== §cGilde: " + farbe + clan + " §6=====§l§8[]");
	    		 p.sendMessage(" ");
	    		 p.sendMessage("§cMitglieder:");
	    		 p.sendMessage(" ");
	    		 for(int i = 0; i < members.size(); i++) {
	    			 Player t = Bukkit.getPlayer((String) members.get(i));
	    			 if(t != null) {
	    				 p.sendMessage("§6- " + t.getName());
	    			 }
	    			 else {
	    				 p.sendMessage("§c- " + members.get(i));
	    			 }
	    		 }
	    		 p.sendMessage(" ");
	    	   }
	    	   else {
	    		   p.sendMessage(prefix + " §cDu bist in keiner Gilde.");
	    	   }
    	   }
        }
        
        if (args[0].equalsIgnoreCase("kick")) {
      	  p.sendMessage(prefix + " §cKorrekte Verwendung: §6/Gilde kick [Name]"); 	
        }
        
        // Usage hint for colour shown only to owners; the single & still calls isOwner for any
        // first argument.
        if ((args[0].equalsIgnoreCase("color") & isOwner(p))) {
    	  p.sendMessage(prefix + " §cKorrekte Verwendung: §6/Gilde color [Farbcode] (zb. $c fuer §cRot§6)"); 	
        }
        
        // Only the owner may close; deleteClan tells the online members and clears all members'
        // entries.
        if (args[0].equalsIgnoreCase("close")) {
        	if(!p.hasPermission("gilde.close")) {
        		p.sendMessage(prefix + noperms);
        	}
        	else {
		    	   if (claned(p)) {
		    		   if (isOwner(p)) {
		    		   	deleteClan(getClan(p));  
		    		   }
		    		   else p.sendMessage(prefix + " §cDu bist nicht der Besitzer der Gilde.");
		    	   }
		    	   else {
		    		   p.sendMessage(prefix + " §cDu bist in keiner Gilde.");
		    	   }
        	}
        }
              
        // The owner can't leave and is sent to close instead. Others are announced to every online
        // member before removePlayer, so the leaving player gets the notice too.
        if (args[0].equalsIgnoreCase("leave")) {
        	if(!p.hasPermission("gilde.leave")) {
        		p.sendMessage(prefix + noperms);
        	}
        	else {
		    	   if (claned(p)) {
		    		   if (!isOwner(p)) {
		    		for(int i = 0; i < getPlayers(getClan(p)).size(); i++) {
		    			Player t = Bukkit.getPlayer(getPlayers(getClan(p)).get(i));
		    			if (t != null) t.sendMessage(prefix + "§6" + p.getName() + " §chat die Gilde verlassen.");
		    		}
		    	removePlayer(getClan(p), p);
		    		   }
		    		   else p.sendMessage(prefix + " §cNutze dazu §6/Gilde close.");
		    	   }
		    	   else {
		    		   p.sendMessage(prefix + " §cDu bist in keiner Gilde.");
		    	   }
        	}
        }
        
       // Drops the pending invite and tells the inviter if the stored Player reference is
       // non-null.
       if (args[0].equalsIgnoreCase("deny")) {
        	if(!p.hasPermission("gilde.deny")) {
        		p.sendMessage(prefix + noperms);
        	}
        	else {
		    	   if (!claned(p)) {
		    		   if(invites.containsKey(p))
							{
					 			p.sendMessage(prefix + " §cDu hast die Einladung abgelehnt.");
					 			if(invites.get(p) != null) invites.get(p).sendMessage(prefix + "§6" + p.getName() + " §chat die Einladung abgelehnt.");
					 			invites.remove(p);
							}
							else p.sendMessage(prefix + " §cDu wurdest von niemandem eingeladen.");
		    	   }
		    	   else {
		    		   p.sendMessage(prefix + " §cDu bist in einer Gilde.");
		    	   }
        	}
        } 
       
       // Starts a delayed teleport to the guild home. Needs a stored Base.World; a second request
       // while one is pending is refused through the teleports map.
       if (args[0].equalsIgnoreCase("home")) {
       	if(!p.hasPermission("gilde.home")) {
       		p.sendMessage(prefix + noperms);
       	}
       	else {
		    	   if (claned(p)) {						
	     	    	if(getConfig().getString("Gilde." + getClan(p) + ".Base.World") != null) {
	     	    		if (!teleports.containsKey(p)) {
	     	    		teleports.put(p, true);
	     	    		p.sendMessage(prefix + " §cTeleportiere gleich... Bewege dich nicht.");
	     	    		// The delay is 60 ticks, which is 3 seconds at 20 ticks per second. The
	     	    		// task's id is kept in taskIds under the player.
	     	    		taskIds.put(p, getServer().getScheduler().runTaskLater(this, new Runnable() {

					    			// Runs on the server thread after the delay; onMove removes
					    			// the player from teleports and cancels the task when they
					    			// move, so the containsKey check only passes for a player who
					    			// stayed in place.
					    			public void run() {
					    				if(teleports.containsKey(p)) {
					    					double x = getConfig().getDouble("Gilde." + getClan(p) + ".Base.X");
					    					double y = getConfig().getDouble("Gilde." + getClan(p) + ".Base.Y");
					    					double z = getConfig().getDouble("Gilde." + getClan(p) + ".Base.Z");
					    					// Yaw and pitch are read with getInt, so a stored yaw
					    					// of 93.7 comes back as 93.0.
					    					float yaw = getConfig().getInt("Gilde." + getClan(p) + ".Base.Yaw");
					    					float pitch = getConfig().getInt("Gilde." + getClan(p) + ".Base.Pitch");
					    					// The home is rebuilt from the guild the player
					    					// belongs to when the task runs, not when the command
					    					// was given.
					    					World world = Bukkit.getWorld(getConfig().getString("Gilde." + getClan(p) + ".Base.World"));
					    					Location loc = new Location(world, x, y, z, yaw, pitch);
					    					p.teleport(loc);
							    			p.sendMessage(prefix + " §cTeleportation erfolgreich.");
							    			// Both maps are cleared so the player can request
							    			// another teleport.
							    			teleports.remove(p);
							    			taskIds.remove(p);
					    				}
					    				
					    			}	
					    		}, 60L).getTaskId());
	     	    	}
	     	    	else p.sendMessage(prefix + " §cDu teleportierst dich bereits.");	
	     	    }
	     	else p.sendMessage(prefix + " §cDein Gilde hat noch kein Heim.");
	     	
		    	   }
		    	   else {
		    		   p.sendMessage(prefix + " §cDu bist in keiner Gilde.");
		    	   }
       	}
       }
          
       // Stores the owner's current position and world name as the guild home; this shares the
       // gilde.home permission with the home command.
       if (args[0].equalsIgnoreCase("sethome")) {
          	if(!p.hasPermission("gilde.home")) {
          		p.sendMessage(prefix + noperms);
          	}
          	else {
			    	   if (claned(p)) {
			    		   if (isOwner(p)) {
			    			   Location l = p.getLocation();
			    			   getConfig().set("Gilde." + getClan(p) + ".Base.X", l.getX());
			    			   getConfig().set("Gilde." + getClan(p) + ".Base.Y", l.getY());
			    			   getConfig().set("Gilde." + getClan(p) + ".Base.Z", l.getZ());
			    			   getConfig().set("Gilde." + getClan(p) + ".Base.Yaw", l.getYaw());
			    			   getConfig().set("Gilde." + getClan(p) + ".Base.Pitch", l.getPitch());
			    			   getConfig().set("Gilde." + getClan(p) + ".Base.World", l.getWorld().getName());
			    			   saveConfig();
			    			   p.sendMessage(prefix + " §cDu hast das Heim gesetzt.");
			    		   }
			    		   else {
			    			   p.sendMessage(prefix + " §cDu bist nicht der Besitzer der Gilde.");
			    		   }
			    	   }
			    	   else {
			    		   p.sendMessage(prefix + " §cDu bist in keiner Gilde.");
			    	   }
          	}
        }
       
       // Accepting needs an invite whose inviter is still in a guild; the guild is looked up from
       // the inviter at this moment.
       if (args[0].equalsIgnoreCase("accept")) {
        	if(!p.hasPermission("gilde.accept")) {
        		p.sendMessage(prefix + noperms);
        	}
        	else {
		    	   if (!claned(p)) {
		    		   if(invites.containsKey(p) && claned(invites.get(p)))
							{
		    			   		String clan = getClan(invites.get(p));
		    			   		// Caps a guild at 30: with 29 members size < 30 holds and the
		    			   		// joiner makes 30, with 30 members the next joiner is refused.
		    			   		if(getPlayers(clan).size() < 30) {
		    			   			addPlayer(clan, p);
		    			   			// The invite is consumed only on a successful join, so a
		    			   			// refused player keeps it.
		    			   			invites.remove(p);
		    			   			// The member list is read after addPlayer, so the new member
		    			   			// gets the join message as well.
		    			   			for(int i = 0; i < getPlayers(clan).size(); i++) {
		    			   				Player t = Bukkit.getPlayer(getPlayers(clan).get(i));
		    			   				if (t != null) t.sendMessage(prefix + " §6" + p.getName() + " §cist der Gilde beigetreten.");
		    			   			}
		    			   		}
		    			   		else {
		    			   			p.sendMessage(prefix + " §cDiese Gilde ist §berf§llt.");
		    			   		}
		    			   		
							}
							else p.sendMessage(prefix + " §cDu wurdest von niemandem eingeladen.");
		    	   }
		    	   else {
		    		   p.sendMessage(prefix + " §cDu bist bereits in einer Gilde.");
		    	   }
        	}
        } 
        
        
        }
        // Two-word subcommands: colour codes, create, kick, invite, plus the rank usage hint.
        if (args.length == 2) {
        	
        	//////////////////////AFARBEN 
        	if (args[0].equalsIgnoreCase("color")  & args[1].equalsIgnoreCase("$0") & isOwner(p)) {
    	    	String clan = getConfig().getString("Spieler." + p.getName() + ".Gilde");
            	p.sendMessage("§6Die Gilde hat nun die Farbe §0SCHWARZ");
            	getConfig().set("Gilde." + clan + ".Farbe", "§0");
            	saveConfig(); return true;
            }
    	
        	if (args[0].equalsIgnoreCase("color")  & args[1].equalsIgnoreCase("$1") & isOwner(p)) {
        		String clan = getConfig().getString("Spieler." + p.getName() + ".Gilde");
        		p.sendMessage("§6Die Gilde hat nun die Farbe §1DUNKELBLAU");
        		getConfig().set("Gilde." + clan + ".Farbe", "§1");
        		saveConfig(); return true;
        	} 
        	
        	if (args[0].equalsIgnoreCase("color")  & args[1].equalsIgnoreCase("$2") & isOwner(p)) {
        		String clan = getConfig().getString("Spieler." + p.getName() + ".Gilde");
        		p.sendMessage("§6Die Gilde hat nun die Farbe §2DUNKELGRUEN");
        		getConfig().set("Gilde." + clan + ".Farbe", "§2");
        		saveConfig(); return true;
        	}

        	if (args[0].equalsIgnoreCase("color")  & args[1].equalsIgnoreCase("$3") & isOwner(p)) {
        		String clan = getConfig().getString("Spieler." + p.getName() + ".Gilde");
        		p.sendMessage("§6Die Gilde hat nun die Farbe §3AQUAMARIN");
        		getConfig().set("Gilde." + clan + ".Farbe", "§3");
        		saveConfig(); return true;
        	}

        	if (args[0].equalsIgnoreCase("color")  & args[1].equalsIgnoreCase("$4") & isOwner(p)) {
        		String clan = getConfig().getString("Spieler." + p.getName() + ".Gilde");
        		p.sendMessage("§6Die Gilde hat nun die Farbe §4DUNKELROT");
        		getConfig().set("Gilde." + clan + ".Farbe", "§4");
        		saveConfig(); return true;
        	}    	

        	if (args[0].equalsIgnoreCase("color")  & args[1].equalsIgnoreCase("$5") & isOwner(p)) {
        		String clan = getConfig().getString("Spieler." + p.getName() + ".Gilde");
        		p.sendMessage("§6Die Gilde hat nun die Farbe §5LILA");
        		getConfig().set("Gilde." + clan + ".Farbe", "§5");
        		saveConfig(); return true;
        	}      

        	if (args[0].equalsIgnoreCase("color")  & args[1].equalsIgnoreCase("$6") & isOwner(p)) {
        		String clan = getConfig().getString("Spieler." + p.getName() + ".Gilde");
        		p.sendMessage("§6Die Gilde hat nun die Farbe §6GOLD");
        		getConfig().set("Gilde." + clan + ".Farbe", "§6");
        		saveConfig(); return true;
        	}

        	if (args[0].equalsIgnoreCase("color")  & args[1].equalsIgnoreCase("$7") & isOwner(p)) {
        		String clan = getConfig().getString("Spieler." + p.getName() + ".Gilde");
        		p.sendMessage("§6Die Gilde hat nun die Farbe §7GRAU");
        		getConfig().set("Gilde." + clan + ".Farbe", "§7");
        		saveConfig(); return true;
        	}

        	if (args[0].equalsIgnoreCase("color")  & args[1].equalsIgnoreCase("$8") & isOwner(p)) {
        		String clan = getConfig().getString("Spieler." + p.getName() + ".Gilde");
        		p.sendMessage("§6Die Gilde hat nun die Farbe §8DUNKELGRAU");
        		getConfig().set("Gilde." + clan + ".Farbe", "§8");
        		saveConfig(); return true;
        	}   	

        	if (args[0].equalsIgnoreCase("color")  & args[1].equalsIgnoreCase("$9") & isOwner(p)) {
        		String clan = getConfig().getString("Spieler." + p.getName() + ".Gilde");
        		p.sendMessage("§6Die Gilde hat nun die Farbe §9BLAU");
        		getConfig().set("Gilde." + clan + ".Farbe", "§9");
        		saveConfig(); return true;
        	}

        	if (args[0].equalsIgnoreCase("color")  & args[1].equalsIgnoreCase("$a") & isOwner(p)) {
        		String clan = getConfig().getString("Spieler." + p.getName() + ".Gilde");
        		p.sendMessage("§6Die Gilde hat nun die Farbe §aHELLGRUEN");
        		getConfig().set("Gilde." + clan + ".Farbe", "§a");
        		saveConfig(); return true;
        	}

        	if (args[0].equalsIgnoreCase("color")  & args[1].equalsIgnoreCase("$b") & isOwner(p)) {
        		String clan = getConfig().getString("Spieler." + p.getName() + ".Gilde");
        		p.sendMessage("§6Die Gilde hat nun die Farbe §bSMARAGDGRUEN");
        		getConfig().set("Gilde." + clan + ".Farbe", "§b");
        		saveConfig(); return true;
        	}

        	if (args[0].equalsIgnoreCase("color")  & args[1].equalsIgnoreCase("$c") & isOwner(p)) {
        		String clan = getConfig().getString("Spieler." + p.getName() + ".Gilde");
        		p.sendMessage("§6Die Gilde hat nun die Farbe §cROT");
        		getConfig().set("Gilde." + clan + ".Farbe", "§c");
        		saveConfig(); return true;
        	}    	

        	if (args[0].equalsIgnoreCase("color")  & args[1].equalsIgnoreCase("$d") & isOwner(p)) {
        		String clan = getConfig().getString("Spieler." + p.getName() + ".Gilde");
        		p.sendMessage("§6Die Gilde hat nun die Farbe §dPINK");
        		getConfig().set("Gilde." + clan + ".Farbe", "§d");
        		saveConfig(); return true;
        	}   	

        	if (args[0].equalsIgnoreCase("color")  & args[1].equalsIgnoreCase("$e") & isOwner(p)) {
        		String clan = getConfig().getString("Spieler." + p.getName() + ".Gilde");
        		p.sendMessage("§6Die Gilde hat nun die Farbe §eGELB");
        		getConfig().set("Gilde." + clan + ".Farbe", "§e");
        		saveConfig(); return true;
        	}

        	if (args[0].equalsIgnoreCase("color")  & args[1].equalsIgnoreCase("$f") & isOwner(p)) {
        		String clan = getConfig().getString("Spieler." + p.getName() + ".Gilde");
        		p.sendMessage("§6Die Gilde hat nun die Farbe §fWEISS");
        		getConfig().set("Gilde." + clan + ".Farbe", "§f");
        		saveConfig(); return true;
        	}         	
        	
        	
        	////////////////////ANDERE
        	
         if (args[0].equalsIgnoreCase("rank")) {
          	p.sendMessage(prefix + " §cKorrekte Verwendung: §6/Gilde rank [Name] [Rang]");
          	p.sendMessage(prefix + " §cR§nge:§6 [Lehrling/Novize/Ratsmitglied/Gildenmeister]");
          }

         // A new name must fit maxNameLength, not already own a Besitzer entry, and pass isValid
         // before createClan writes it.
         if (args[0].equalsIgnoreCase("create")) {
         	if(!p.hasPermission("gilde.create")) {
         		p.sendMessage(prefix + noperms);
         	}
         	else {
        	   if(!claned(p)) {
        		   String tag = args[1];
        		   if(tag.length() <= maxNameLength) {
        			   if(!clanExists(tag)) {
        				   if(isValid(tag)) {
        					   createClan(tag, p);
        					   p.sendMessage(prefix + " §cDu hast die Gilde §6'" + tag + "' §cgegruendet.");
        				   }
        				   else {
        					   p.sendMessage(prefix + " §cDer Gilden-Name ist ungueltig.");
        				   }
        			   }
        			   else {
        				   p.sendMessage(prefix + " §cDiese Gilde existiert bereits.");
        			   }
        		   }
        		   else {
        			   p.sendMessage(prefix + " §cDer Gilden-Name ist zu lang.");
        		   }
        	   }
        	   else {
        		   p.sendMessage(prefix + " §cDu bist bereits in einer Gilde.");
        	   }
         	}
         }
         
         
         // Owner-only kick of an online member. The target must be online, must not be the owner
         // itself, and must be in the member list (a case-sensitive name match).
         if (args[0].equalsIgnoreCase("kick")) {
           	if(!p.hasPermission("gilde.kick")) {
           		p.sendMessage(prefix + noperms);
           	}
           	else {
		    	   if (claned(p)) {
		    		   if (isOwner(p)) {
		    			   Player t = Bukkit.getPlayer(args[1]);
		    			   if(t != null) {
		    				   if (t != p) {
		    				   List members = getPlayers(getClan(p));
		    				   if(members.contains(t.getName())) {
		    					   // After removal the kicked player is no longer listed, so the
		    					   // loop reaches the rest and the kicked player is told
		    					   // separately below.
		    					   removePlayer(getClan(p), t);
		    					   for(int i = 0; i < getPlayers(getClan(p)).size(); i++) {
		    						   Player tt = Bukkit.getPlayer(getPlayers(getClan(p)).get(i));
		    						   if (tt != null) tt.sendMessage(prefix + " §6" + t.getName() + " §cwurde aus der Gilde gekickt.");
		    					   }
		    					   t.sendMessage(prefix + " §cDu wurdest aus der Gilde gekickt.");
		    				   }
		    				   else
		    					   p.sendMessage(prefix + " §cDieser Spieler ist nicht in deiner Gilde.");				   
		    				   }
		    				   else p.sendMessage(prefix + " §cDu kannst dich nicht selber rauswerfen!");
		    			   }
		    			   else p.sendMessage(prefix + " §cDieser Spieler ist nicht Online!.");
		    		   }
		    		   else {
		    			   p.sendMessage(prefix + " §cDu musst der Besitzer sein.");
		    		   }
		    	   }
		    	   else {
		    		   p.sendMessage(prefix + " §cDu bist in keiner Gilde.");
		    	   }
           	}
         }
         
         // Owner-only invite of an online player who has no guild and no pending invite; the reply
         // tells how to accept or deny.
         if (args[0].equalsIgnoreCase("invite")) {
           	if(!p.hasPermission("gilde.invite")) {
           		p.sendMessage(prefix + noperms);
           	}
           	else {
			    	String name = args[1];
					   if(claned(p))
					   {
						   if(isOwner(p))
						   {
							   Player t = Bukkit.getPlayer(name);
							   if(t != null)
							   {
								   if(!claned(t))
								   {
									   if(!invites.containsKey(t))
									   {
										   if(t != p)
										   {
											   // Stores the invite in memory only; it ends on
											   // accept, deny, or when the invited player quits.
											   invitePlayer(t, p);
											   p.sendMessage(prefix + " Du hast §6" + t.getName() + " §cin deine Gilde eingeladen.");
										   		t.sendMessage(" ");
										   		t.sendMessage(" §cDu wurdest in die Gilde §6" + getClanTag(p) + " §ceingeladen.");
										   		t.sendMessage(" §cUm anzunehmen, schreibe §6/gilde accept .");
										   		t.sendMessage(" §cUm abzulehnen, schreibe §6/gilde deny .");
										   		t.sendMessage(" ");
										   }
										   else
										   {
											   p.sendMessage(prefix + " §c kannst dich nicht selbst einladen.");
										   } 
									   }
									   else
									   {
										   p.sendMessage(prefix + " §cDieser Spieler wurde bereits von jemandem eingeladen.");
									   }
								   }
								   else { p.sendMessage(prefix + " §cDieser Spieler ist bereits in einer Gilde."); }
							   }
							   else { p.sendMessage(prefix + " §cDieser Spieler ist nicht online."); }
						   }
						   else { p.sendMessage(prefix + " §cDu bist nicht der Besitzer der Gilde.");	}
						   
					   }
					   else { p.sendMessage(prefix + " §cDu bist in keiner Gilde."); }
				      } 
           	}
        }
		    	 
         
        // Three-word rank command; the owner sets an online member's stored Rang tag, which the
        // guild chat shows.
        if (args.length == 3 && args[0].equalsIgnoreCase("rank")) {
        	 if(claned(p)) {
        		 if(isOwner(p)) {
        			 Player t = Bukkit.getPlayer(args[1]);
        			 if(t != null) {
        				 List members = getPlayers(getClan(p));
        				 if(members.contains(t.getName())) {
        					 // The work happens at the first online member tt: every branch
        					 // returns, so only that member gets the notice and later members are
        					 // not visited. Since t is online and a member, such a tt always
        					 // exists.
        					 for(int i = 0; i < getPlayers(getClan(p)).size(); i++) {
        						 Player tt = Bukkit.getPlayer(getPlayers(getClan(p)).get(i));
        						 if(tt != null) {
        							 if (args[2].equalsIgnoreCase("Lehrling")) {
        					getConfig().set("Spieler." + t.getName() + ".Rang", "§8[§2Lehrling§8]");
        					saveConfig();
        					tt.sendMessage(prefix + " §6" + t.getName() + " §cwurde befoerdert.");
        					t.sendMessage(prefix + " §cDu wurdest befoerdert.");
        					return true;
                              }
        					if (args[2].equalsIgnoreCase("Novize")) {
        						getConfig().set("Spieler." + t.getName() + ".Rang", "§8[§6Novize§8]");
        						saveConfig();
        						tt.sendMessage(prefix + " §6" + t.getName() + " §cwurde befoerdert.");
        						t.sendMessage(prefix + " §cDu wurdest befoerdert.");
        						return true;
                              }
        					if (args[2].equalsIgnoreCase("Ratsmitglied")) {
        						getConfig().set("Spieler." + t.getName() + ".Rang", "§8[§9Ratsmitglied§8]");
        						saveConfig();
        						tt.sendMessage(prefix + " §6" + t.getName() + " §cwurde befoerdert.");
        						t.sendMessage(prefix + " §cDu wurdest befoerdert.");
        						return true;
                              }
        					if (args[2].equalsIgnoreCase("Gildenmeister")) {
        						getConfig().set("Spieler." + t.getName() + ".Rang", "§8[§cGildenmeister§8]");
        						saveConfig();
        						tt.sendMessage(prefix + " §6" + t.getName() + " §csein Rang wurde geaendert.");
        						t.sendMessage(prefix + " §cDein Rang wurde geaendert.");
        						return true;
                              }
        					else {
        						p.sendMessage(prefix + " §cDiesen Rang gibt es nicht!");
        						return false;
        					}
        						 }
        					 }
        					}
        				 else p.sendMessage(prefix + " §cDieser Spieler ist nicht in deiner Gilde.");
        				 }
        			 else p.sendMessage(prefix + " §cDieser Spieler ist nicht Online.");
        		 }
        		 else p.sendMessage(prefix + " §cDu musst der Gruender der Gilde sein.");
        	 }
        	 else p.sendMessage(prefix + " §cDu bist in keiner Gilde.");
        	// Reached when any precondition failed; the reply was already sent.
        	return false;
        } 
    
    // False here makes Bukkit show the command's usage text from the plugin description.
    return false;
  }
 
  
  /**
   * Members are told before their entries are cleared; then each member's Gilde and Rang keys are
   * set to null, which removes them, and the whole "Gilde.<clan>" section is removed last.
   */
  public void deleteClan(String clan) {
  	List members = getConfig().getStringList("Gilde." + clan + ".Mitglieder");
  	for(int i = 0; i < members.size(); i++) {
  		Player t = Bukkit.getPlayer((String) members.get(i));
  		if (t != null) t.sendMessage(prefix + " §cDie Gilde wurde geschlossen.");
  	}
  	for(int i = 0; i < members.size(); i++) {
  		getConfig().set("Spieler." + members.get(i) + ".Gilde", null);
  		getConfig().set("Spieler." + members.get(i) + ".Rang", null);
  	}
  	getConfig().set("Gilde." + clan, null);
  	saveConfig();
  }
  
  
  /**
   * Overwrites any earlier entry for the same invited player; the invite branch checks for one
   * first.
   */
  public void invitePlayer(Player invited, Player inviter)
	{
		invites.put(invited, inviter);
	}
  
  
 /**
  * Cancels a pending home teleport when the player moves more than 0.1 blocks; turning the head
  * alone leaves from and to at distance 0, so it doesn't cancel.
  */
 @EventHandler
 public void onMove(PlayerMoveEvent event)
 {
 	if(teleports.containsKey(event.getPlayer()) && event.getFrom().distance(event.getTo()) > 0.1)
 	{
 		teleports.remove(event.getPlayer());
 		event.getPlayer().sendMessage(prefix + " §cTeleportation abgebrochen.");
 		// Cancels this player's own task.
 		getServer().getScheduler().cancelTask(taskIds.remove(event.getPlayer()));
 	}	
 }
  
  /**
   * Case-insensitive name match against the guild's Besitzer; equalsIgnoreCase returns false for a
   * null owner, so a player without an owner entry is never the owner.
   */
  public boolean isOwner(Player p) {
	  String owner = getConfig().getString("Gilde." + getClan(p) + ".Besitzer");
	  if(p.getName().equalsIgnoreCase(owner)) return true;
	  else return false;
  }
  
  /**
   * Accepts only ASCII letters, digits, underscore and hyphen; with * the empty string matches
   * too, so length limits come from elsewhere.
   */
  public boolean isValid(String code) {
	  return code.matches("[aAbBcCdDeEfFgGhHiIjJkKlLmMnNoOpPqQrRsStTuUvVwWxXyYzZ0123456789_-]*");
  }
  
  /**
   * A guild counts as existing when it has an owner entry; config paths are case-sensitive, so
   * "Abc" and "abc" are different guilds.
   */
  public boolean clanExists(String clan) {
	  if(getConfig().getString("Gilde." + clan + ".Besitzer") != null) return true;
	  else return false;
  }
  
  /**
   * Read, append, write back: the member list is copied from the config, extended and stored
   * again; the new member starts at the Lehrling rank. Duplicate names are not checked.
   */
  public void addPlayer(String clan, Player p) {
	  List members = getConfig().getStringList("Gilde." + clan + ".Mitglieder");
	  members.add(p.getName());
	  getConfig().set("Gilde." + clan + ".Mitglieder", members);
	  getConfig().set("Spieler." + p.getName() + ".Gilde", clan);
	  getConfig().set("Spieler." + p.getName() + ".Rang", "§8[§2Lehrling§8]");
	  saveConfig();
  }
  
  
  /**
   * List.remove(Object) drops the first exact, case-sensitive match of the name; the player's
   * guild and rank keys are then removed.
   */
  public void removePlayer(String clan, Player p) {
	  List members = getConfig().getStringList("Gilde." + clan + ".Mitglieder");
	  members.remove(p.getName());
	  getConfig().set("Gilde." + clan + ".Mitglieder", members);
	  getConfig().set("Spieler." + p.getName() + ".Gilde", null);
	  getConfig().set("Spieler." + p.getName() + ".Rang", null);
	  saveConfig();
  }
  
  /**
   * getStringList gives an empty list for a missing path, so loops over an unknown guild simply do
   * nothing.
   */
  public List<String> getPlayers(String clan) {
	  return getConfig().getStringList("Gilde." + clan + ".Mitglieder");
  }
  
 
  
  /**
   * Stored display name of the player's guild, set by createClan to the name typed at creation.
   */
  public String getClanTag(Player p) {
	  return getConfig().getString("Gilde." + getClan(p) + ".Name");
  }
  
  /**
   * Stored "§" colour code of the player's guild; createClan starts it as §c.
   */
  public String getClanFarbe(Player p) {
	  return getConfig().getString("Gilde." + getClan(p) + ".Farbe");
  }
  
  /**
   * Null when the player has no guild entry; callers check claned first before relying on it.
   */
  public String getClan(Player p) {
	  return getConfig().getString("Spieler." + p.getName() + ".Gilde");
  }
  public String getRang(Player p) {
	  return getConfig().getString("Spieler." + p.getName() + ".Rang");
  }
  
  /**
   * Membership means a non-null Gilde entry under the player's name; all guild commands gate on
   * this.
   */
  public boolean claned(Player p) {
	  if(getConfig().getString("Spieler." + p.getName() + ".Gilde") != null) return true;	  
	return false;   
  }
  

 /**
  * Ends an invite when the invited player quits; invites that the quitting player sent stay in the
  * map.
  */
 @EventHandler
 public void onQuit(PlayerQuitEvent event)
 {
 	if(invites.containsKey(event.getPlayer())) invites.remove(event.getPlayer());
 }
  
  /**
   * Prefixes every guild member's public chat with the coloured guild tag. Format placeholders
   * %1$s and %2$s are filled by Bukkit with the sender name and message.
   */
  @EventHandler
  public void onChat(AsyncPlayerChatEvent event) {
	  if(claned(event.getPlayer())) {
			  event.setFormat("§8[" + getClanFarbe(event.getPlayer()) + getClanTag(event.getPlayer()) + "§8]" + "§6 " + "%1$s" + ": §c" + "%2$s");
	  }
	  //GildenChat
	  if(event.getMessage().startsWith(chatSymbol)) {
		  if(claned(event.getPlayer())) {
			  for(int i = 0; i < getPlayers(getClan(event.getPlayer())).size(); i++) 
			  {
				Player t = Bukkit.getPlayer(getPlayers(getClan(event.getPlayer())).get(i));
				  // substring(1) drops exactly one character, which strips the symbol when it is
				  // one character long: with "*", the message "*hallo" is sent as "hallo".
				  if (t != null) t.sendMessage("§8[" + getClanFarbe(event.getPlayer()) + getClanTag(event.getPlayer()) + "§8]" + " " + getRang(event.getPlayer()) + "§6 " + chatSymbol + event.getPlayer().getName() + ": §c" + event.getMessage().substring(1, event.getMessage().length()));
				  }
			  // Cancelling keeps the guild message out of public chat; a non-member's message is
			  // not cancelled and reaches public chat after the notice.
			  event.setCancelled(true);
		  }
		  else
			  event.getPlayer().sendMessage(prefix + " §cDu bist in keiner Gilde.");
	  }
  }
  
  
  
  /**
   * Writes the guild's name, owner and default colour, links the founder to it at the
   * Gildenmeister rank, and starts the member list with the founder alone.
   */
  public void createClan(String clanName, Player p) {
	  getConfig().set("Gilde." + clanName + ".Name", clanName);
	  getConfig().set("Gilde." + clanName + ".Besitzer", p.getName());
	  getConfig().set("Gilde." + clanName + ".Farbe", "§c");
	  getConfig().set("Spieler." + p.getName() + ".Gilde", clanName);
	  getConfig().set("Spieler." + p.getName() + ".Rang", "§8[§cGildenmeister§8]");
	  	List m = getConfig().getStringList("Gilde." + clanName + ".Mitglieder");
	  	m.add(p.getName());
	  	getConfig().set("Gilde." + clanName + ".Mitglieder", m);
	  	saveConfig();
  }
  

@EventHandler
  public void onJoin(PlayerJoinEvent  e) {		
		Player p = e.getPlayer();
		// The notice is skipped only when the player has gilde.joinmsg and is also an operator: an
		// operator lacking the permission, or a non-operator holding it, still gets it.
		if(!p.hasPermission("gilde.joinmsg") || !p.isOp()) p.sendMessage(prefix + " §c§oDer Server benutzt [Gilde] von MusterAutor");
		
	}

  }
