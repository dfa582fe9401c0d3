-- README example: a game script run by the Corona activity on its runtime thread.
local Thread = luajava.bindClass("java.lang.Thread")
local activity = luajava.bindClass("com.ansca.corona.CoronaEnvironment"):getCoronaActivity()
local cache = (activity:getExternalCacheDir() or activity:getCacheDir()):getPath()  -- as the download manager picks it

print("modules:", type(downloadManager), type(Viewer), type(Utils), type(ARM))
print("ARM.check() ->", ARM.check())
print("Utils.checkAnyApp('com.example.none') ->", Utils.checkAnyApp("com.example.none"))

-- product 101 through the content server
downloadManager.download(101)
local status = downloadManager.getStatus()
for _ = 1, 100 do
  if string.find(status, '"status":3', 1, true) then break end
  Thread:sleep(100)
  status = downloadManager.getStatus()
end
print("getStatus() ->", status)

local dir = cache .. "/.norvilix/101/101"
print("Utils.unzip ->", Utils.unzip(dir))
print("downloadManager.acksuccess(101) ->", downloadManager.acksuccess(101))

Utils.redirectURL("http://www.example.com")
Viewer.play(dir, false)
Thread:sleep(1000)
return "done"
